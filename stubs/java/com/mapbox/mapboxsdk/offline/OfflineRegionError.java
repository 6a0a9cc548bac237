// Stand-in for the Mapbox Maps SDK offline API (not served, needs native storage): a download
// error as handed to OfflineRegionObserver.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
