// Stand-in for the Mapbox Maps SDK offline API (not served, needs native storage): a region kept
// in memory by OfflineManager with its definition and the app's metadata bytes. No tile source can
// be reached here, so a region has no resources to fetch: a download reports itself complete with
// nothing stored.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getId() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        downloadState = state;
        if (state == STATE_ACTIVE && observer != null) {
            OfflineRegionObserver current = observer;
            handler.post(() -> current.onStatusChanged(status()));
        }
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        handler.post(() -> callback.onStatus(status()));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.remove(this);
        handler.post(callback::onDelete);
    }

    private OfflineRegionStatus status() {
        // Every count is zero, so isComplete() is true from the start; the Mapbox SDK fills the
        // counts from the tiles it has actually stored.
        return new OfflineRegionStatus(downloadState, 0, 0, 0);
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
