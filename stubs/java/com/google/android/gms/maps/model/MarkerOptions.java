// Stand-in for Google Maps (Play services) model.MarkerOptions: where a marker goes.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }
}
