// Stand-in for the Mapbox Maps SDK Projection (no renderer on the JVM): the visible region is worked
// out from the camera's target and zoom and the view's size, with Web Mercator on 512-pixel tiles.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class Projection {
    private final MapboxMap map;
    private final MapView mapView;

    Projection(MapboxMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    /**
     * Bearing and tilt are ignored here, while the SDK's region follows the rotated, tilted view.
     */
    public VisibleRegion getVisibleRegion() {
        CameraPosition camera = map.getCameraPosition();
        double scale = 512 * Math.pow(2, camera.zoom);
        double halfLon = (mapView.getWidth() > 0 ? mapView.getWidth() : 512) / scale * 180;
        double halfY = (mapView.getHeight() > 0 ? mapView.getHeight() : 512) / scale * Math.PI;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.getLatitude()) / 2));
        double lon = camera.target.getLongitude();
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(new LatLng(latitude(y + halfY), lon + halfLon))
                .include(new LatLng(latitude(y - halfY), lon - halfLon))
                .build());
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
