package com.galvonex.its.act.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Base64;
import android.util.Log;

import com.util.LogUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

    private static final String TAG = "KEYSTORE";

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String RSA_MODE = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final String KEYSTORE_ALIAS = "KEYSTORE_EFMS";

    private KeyStore keyStore;
    private SharedPreferencesHelper prefsHelper;

    public KeyStoreHelper(Context context, SharedPreferencesHelper prefsHelper) {

        try {

            this.prefsHelper = prefsHelper;

            //Get an instance of the Android KeyStore
            keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            //Load the keystore
            keyStore.load(null);

            //Check to see if the KeyStore Alias is already created
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {

                //Clear out the stored IV
                this.prefsHelper.setIV("");

                //Generate the RSA Key that will be used to wrap the AES Key
                genKeyStoreKey(context);
                //Generate the AES Key that will be used to encrypt and decrypt data
                genAESKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void genKeyStoreKey(Context context) throws Exception {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generateRSAKey_AboveApi23();
        } else {
            generateRSAKey_BelowApi23(context);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void generateRSAKey_AboveApi23() throws Exception {

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        kpg.initialize(
                new KeyGenParameterSpec.Builder(
                        KEYSTORE_ALIAS,
                        KeyProperties.PURPOSE_DECRYPT |
                                KeyProperties.PURPOSE_ENCRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .build());

        //Generate the keypair
        kpg.generateKeyPair();
    }

    private void generateRSAKey_BelowApi23(Context context) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 30);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEYSTORE_ALIAS)
                .setSubject(new X500Principal("CN=" + KEYSTORE_ALIAS))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        kpg.initialize(spec);

        //Generate the keypair
        kpg.generateKeyPair();
    }

    public String encrypt(String data) {
        try {
            return encryptAES(data);
        } catch (Exception e) {
            LogUtil.d(TAG, Log.getStackTraceString(e));
        }

        return "";
    }

    public String decrypt(String data) {
        try {
            return decryptAES(data);
        } catch (Exception e) {
            LogUtil.d(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    private String encryptRSA(byte[] data) throws Exception {

        PublicKey publicKey = keyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
        Cipher inputCipher = Cipher.getInstance(RSA_MODE);
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));

        return Base64.encodeToString(inputCipher.doFinal(data), Base64.DEFAULT);
    }

    private byte[] decryptRSA(String data) throws Exception {

        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        Cipher output = Cipher.getInstance(RSA_MODE);
        output.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));

        return output.doFinal(Base64.decode(data, Base64.DEFAULT));
    }

    private void genAESKey() throws Exception {

        //Array that will hold the randomly generated AES Key data
        byte[] key = new byte[16];

        //Initialize a random number generator
        SecureRandom secureRandom = new SecureRandom();

        //Copy the random number into the empty AES key array
        secureRandom.nextBytes(key);

        //Generate an Initialization Vector
        String iv = Base64.encodeToString(secureRandom.generateSeed(12), Base64.DEFAULT);
        //Save the IV into shared preferences to be used later for decryption
        prefsHelper.setIV(iv);

        //Encrypt (wrap) the AES key and save that encrypted AES key into shared preferences for later decryption
        String encryptedKeyB64 = encryptRSA(key);
        prefsHelper.setAESKey(encryptedKeyB64);
    }

    private String encryptAES(String data) throws Exception {

        //GCM must never reuse an IV with the same key: each encryption gets a new one, saved for decryptAES
        prefsHelper.setIV(Base64.encodeToString(new SecureRandom().generateSeed(12), Base64.DEFAULT));

        Cipher c = Cipher.getInstance(AES_MODE);
        c.init(Cipher.ENCRYPT_MODE, getAESKey(), new IvParameterSpec(getIV()));

        //Base 64 encode the encrypted result before it is returned
        return Base64.encodeToString(c.doFinal(data.getBytes()), Base64.DEFAULT);
    }

    private String decryptAES(String value) throws Exception {

        byte[] bytes = Base64.decode(value.getBytes(), Base64.DEFAULT);
        Cipher c = Cipher.getInstance(AES_MODE);
        c.init(Cipher.DECRYPT_MODE, getAESKey(), new IvParameterSpec(getIV()));

        return new String(c.doFinal(bytes));
    }

    private byte[] getIV() {

        return Base64.decode(prefsHelper.getIV(), Base64.DEFAULT);
    }

    private SecretKeySpec getAESKey() throws Exception {

        byte[] key = decryptRSA(prefsHelper.getAESKey());
        return new SecretKeySpec(key, AES_MODE);
    }
}
