// Stand-in for the Mapbox Maps SDK offline API (not served, needs native storage): how far a
// region's download has got.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final int downloadState;
    private final long completedResourceCount;
    private final long completedResourceSize;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long completedResourceSize, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.completedResourceSize = completedResourceSize;
        this.requiredResourceCount = requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getCompletedResourceSize() {
        return completedResourceSize;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }
}
