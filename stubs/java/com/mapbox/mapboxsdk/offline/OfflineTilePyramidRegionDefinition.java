// Stand-in for the Mapbox Maps SDK offline API (not served, needs native storage): a region given
// by a style, bounds and a zoom range.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    /**
     * Drops styleURL and pixelRatio, which the Mapbox class keeps.
     */
    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public double getMinZoom() {
        return minZoom;
    }

    @Override
    public double getMaxZoom() {
        return maxZoom;
    }
}
