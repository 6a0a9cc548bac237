// Stand-in for the Mapbox Maps SDK (not served, needs a native renderer): a map style, known by
// its URI only since no style is fetched or drawn.
package com.mapbox.mapboxsdk.maps;

public class Style {
    private final String uri;

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }
    }
}
