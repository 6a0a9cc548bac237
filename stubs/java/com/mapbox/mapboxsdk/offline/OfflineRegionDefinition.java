// Stand-in for the Mapbox Maps SDK offline API (not served, needs native storage): the area an
// offline region covers.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();

    double getMinZoom();

    double getMaxZoom();
}
