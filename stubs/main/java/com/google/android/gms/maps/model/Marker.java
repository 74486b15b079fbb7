// Stand-in for Google Maps (a renderer no registry serves); see README.md.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker: keeps its place, icon and rotation; remove() takes it off the
 * map it was added to.
 */
public final class Marker {
    private final String mId;
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;
    private float mRotation;

    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        mId = id;
        mMapMarkers = mapMarkers;
        mPosition = options.position;
        mTitle = options.title;
        mIcon = options.icon;
        mRotation = options.rotation;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** The drawable resource of the icon, 0 for a bitmap icon. */
    public int getIconResourceId() {
        return mIcon == null ? 0 : mIcon.resourceId;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
