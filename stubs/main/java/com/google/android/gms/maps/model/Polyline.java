// Stand-in for Google Maps (a renderer no registry serves); see README.md.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: the points it was drawn through.
 */
public final class Polyline {
    private final List<LatLng> mPoints;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }
}
