// Stand-in for Google Maps (a renderer no registry serves); see README.md.
package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
