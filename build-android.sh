#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the library aars that Maven copied to
# target/aars, makes R with Debian's aapt, and writes what Robolectric and the stub fleet server need.
# Usage: build-android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar-unpacked
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for scope in compile provided test; do
    [ -d "$target/aars/$scope" ] || continue
    case $scope in
        test) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    for aar in "$target/aars/$scope"/*.aar; do
        dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        if [ "$scope" = compile ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF

# The stub fleet server answers for fleet.example on this machine, with a certificate the JVM trusts.
printf '127.0.0.1 fleet.example\n127.0.0.1 localhost\n' > "$target/hosts"
if [ ! -f "$target/trust.p12" ]; then
    rm -f "$target/fleet.p12" "$target/fleet.cer"
    keytool -genkeypair -alias fleet -keyalg RSA -keysize 2048 -validity 3650 -dname CN=fleet.example \
        -ext san=dns:fleet.example -storetype PKCS12 -keystore "$target/fleet.p12" \
        -storepass changeit -keypass changeit -noprompt >/dev/null
    keytool -exportcert -alias fleet -keystore "$target/fleet.p12" -storepass changeit \
        -file "$target/fleet.cer" >/dev/null
    keytool -importcert -alias fleet -file "$target/fleet.cer" -storetype PKCS12 \
        -keystore "$target/trust.p12" -storepass changeit -noprompt >/dev/null
fi
