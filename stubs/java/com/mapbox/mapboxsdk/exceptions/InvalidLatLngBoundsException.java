// Stand-in for the Mapbox Maps SDK (not served, needs a native renderer): thrown by
// LatLngBounds.Builder.build() when fewer than two points were included.
package com.mapbox.mapboxsdk.exceptions;

public class InvalidLatLngBoundsException extends RuntimeException {
    public InvalidLatLngBoundsException(int latLngsListSize) {
        super("Cannot create a LatLngBounds from " + latLngsListSize + " items");
    }
}
