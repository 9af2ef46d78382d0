// Stand-in for Google Play services' map settings: keeps the switches it was given.
package com.google.android.gms.maps;

public class UiSettings {
    boolean zoomControlsEnabled;
    boolean myLocationButtonEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
