// Stand-in for the Mapbox Maps SDK MapboxMap (the real one drives a native renderer, which the JVM
// does not have): keeps the style, camera, markers and polylines the app sets, so a test can read
// what the app drew, and passes clicks a test makes on to the app's listeners.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private Style style;
    private CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(0).tilt(0).bearing(0).build();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    // As in the SDK, the style is reported loaded later on the main thread.
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style newStyle = new Style(builder.uri);
        style = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            style = newStyle;
            if (callback != null) {
                callback.onStyleLoaded(newStyle);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public Projection getProjection() {
        return new Projection(this, mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // Values left unset in the given position keep the current ones, as in the SDK.
    public void setCameraPosition(CameraPosition position) {
        cameraPosition = new CameraPosition.Builder()
                .target(position.target != null ? position.target : cameraPosition.target)
                .zoom(position.zoom >= 0 ? position.zoom : cameraPosition.zoom)
                .tilt(position.tilt >= 0 ? position.tilt : cameraPosition.tilt)
                .bearing(position.bearing >= 0 ? position.bearing : cameraPosition.bearing)
                .build();
    }

    // Nothing is drawn, so moves and animations all land on their end position at once.
    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /**
     * Fits the bounds with Web Mercator on 512-pixel tiles into the view's size less the padding
     * (left, top, right, bottom); a view not laid out yet counts as 512 x 512.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = Math.max((mapView.getWidth() > 0 ? mapView.getWidth() : 512) - padding[0] - padding[2], 1);
        double height = Math.max((mapView.getHeight() > 0 ? mapView.getHeight() : 512) - padding[1] - padding[3], 1);
        double spanX = Math.max((bounds.getLonEast() - bounds.getLonWest()) / 360, 1e-9);
        double spanY = Math.max((mercatorY(bounds.getLatNorth()) - mercatorY(bounds.getLatSouth())) / (2 * Math.PI), 1e-9);
        double zoom = Math.log(Math.min(width / spanX, height / spanY) / 512) / Math.log(2);
        return new CameraPosition.Builder(cameraPosition)
                .target(bounds.getCenter())
                .zoom(Math.max(0, Math.min(22, zoom)))
                .build();
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polyline.setMapboxMap(this);
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    /**
     * The listener is only stored and nothing here calls it, while the SDK calls it when a marker
     * is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // Not in the SDK: with no touch surface, tests tap the map through these three.
    public void performClick(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) return;
        }
    }

    public void performLongClick(LatLng point) {
        for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
            if (listener.onMapLongClick(point)) return;
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
