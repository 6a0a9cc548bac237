// Stand-in for the Mapbox Maps SDK entry point (the SDK needs a native renderer and is not served):
// keeps the access token the app starts it with.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;

    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(accessToken);
        return instance;
    }

    public static String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }
}
