// Stand-in for Google Maps (a renderer no registry serves); see README.md.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' MapFragment (a renderer, not served by any registry). It draws no map:
 * its GoogleMap keeps the markers, lines and camera it is given. Like the real one, it hands the
 * map over later on the main thread, never inside getMapAsync.
 */
public class MapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    /** The map this fragment hands over, for the host to read. */
    public GoogleMap getMap() {
        return mMap;
    }
}
