// Stand-in for the Mapbox Maps SDK (not served, needs a native renderer): receives the map from
// MapView.getMapAsync.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
