// Stand-in for Google Maps (a renderer no registry serves); see README.md.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: the points it was drawn through; remove() takes it off the
 * map it was added to.
 */
public final class Polyline {
    private final List<LatLng> mPoints;
    private final List<Polyline> mMapPolylines;

    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mPoints = new ArrayList<>(options.points);
        mMapPolylines = mapPolylines;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }
}
