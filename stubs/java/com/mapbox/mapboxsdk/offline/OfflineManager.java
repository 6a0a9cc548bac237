// Stand-in for the Mapbox Maps SDK OfflineManager (not served, needs native storage): keeps the
// offline regions of this process in memory. Callbacks come later on the main thread, as in the SDK.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {
    private static OfflineManager instance;

    private final List<OfflineRegion> regions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long nextId = 1;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list = regions.toArray(new OfflineRegion[0]);
        handler.post(() -> callback.onList(list));
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata);
        regions.add(region);
        handler.post(() -> callback.onCreate(region));
    }

    void remove(OfflineRegion region) {
        regions.remove(region);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
