// Stand-in for the Google Places SDK (not served): a chosen place; Builder lets a test make one.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    public enum Field {
        LAT_LNG
    }

    private final LatLng latLng;

    private Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private LatLng latLng;

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(latLng);
        }
    }
}
