// Stand-in for Google Play services' map: it draws nothing and keeps the markers, map type and camera it was given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public int mapType = MAP_TYPE_NORMAL;
    public CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private final UiSettings uiSettings = new UiSettings();

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void clear() {
        markers.clear();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /**
     * Moves the camera at once; the real map animates, so its getCameraPosition changes only over
     * time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
