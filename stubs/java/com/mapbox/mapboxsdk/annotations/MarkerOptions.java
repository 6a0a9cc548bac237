// Stand-in for the Mapbox Maps SDK (not served, needs a native renderer): what a marker is built
// from.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private Icon icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public Marker getMarker() {
        // No check here, while the SDK throws when no position was set.
        return new Marker(position, icon, title, snippet);
    }
}
