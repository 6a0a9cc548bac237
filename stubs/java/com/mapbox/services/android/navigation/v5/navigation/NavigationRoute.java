// Stand-in for Mapbox Navigation 0.42 NavigationRoute (not served, and the Directions server
// cannot be reached from here). getRoute works the route out itself: straight legs from the origin
// through each waypoint to the destination, distances by haversine, durations at an assumed
// average driving speed, and a polyline6 geometry; it answers through the retrofit2 Callback with
// the Directions models of mapbox-sdk-services.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.DirectionsWaypoint;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.api.directions.v5.models.StepManeuver;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class NavigationRoute {
    // Assumed average driving speed (m/s, about 50 km/h), since no road data is available here.
    private static final double AVERAGE_SPEED = 50 / 3.6;
    private static final double EARTH_RADIUS = 6371008.8;

    private final List<Point> coordinates;
    private final String profile;
    private final Locale language;

    private NavigationRoute(List<Point> coordinates, String profile, Locale language) {
        this.coordinates = coordinates;
        this.profile = profile;
        this.language = language;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * The callback's onFailure is never called here and the built answer has code Ok, where a real
     * Directions call reports network and server errors through onFailure.
     */
    public void getRoute(Callback<DirectionsResponse> callback) {
        new RouteCall(this).enqueue(callback);
    }

    private DirectionsResponse compute() {
        List<RouteLeg> legs = new ArrayList<>();
        List<DirectionsWaypoint> waypoints = new ArrayList<>();
        double distance = 0;
        for (int i = 0; i < coordinates.size(); i++) {
            Point point = coordinates.get(i);
            waypoints.add(DirectionsWaypoint.builder().name("")
                    .rawLocation(new double[]{point.longitude(), point.latitude()}).build());
            if (i == 0) continue;
            Point from = coordinates.get(i - 1);
            double legDistance = haversine(from, point);
            distance += legDistance;
            // Each leg gets only a depart and an arrive step, with no voice or banner
            // instructions, unlike a Directions answer; the leg's duration is its distance over
            // the assumed speed, so 1000 m gives 72 s.
            legs.add(RouteLeg.builder()
                    .distance(legDistance)
                    .duration(legDistance / AVERAGE_SPEED)
                    .summary("")
                    .steps(Arrays.asList(step("depart", from, point, legDistance), step("arrive", point, point, 0)))
                    .build());
        }
        DirectionsRoute route = DirectionsRoute.builder()
                .distance(distance)
                .duration(distance / AVERAGE_SPEED)
                .weight(distance / AVERAGE_SPEED)
                .geometry(PolylineUtils.encode(coordinates, Constants.PRECISION_6))
                .legs(legs)
                .voiceLanguage(language != null ? language.toLanguageTag() : null)
                .build();
        return DirectionsResponse.builder().code("Ok").routes(Arrays.asList(route)).waypoints(waypoints).build();
    }

    private LegStep step(String type, Point from, Point to, double distance) {
        return LegStep.builder()
                .distance(distance)
                .duration(distance / AVERAGE_SPEED)
                .weight(distance / AVERAGE_SPEED)
                .mode(profile != null ? profile : "driving")
                .geometry(PolylineUtils.encode(Arrays.asList(from, to), Constants.PRECISION_6))
                .maneuver(StepManeuver.builder().type(type).rawLocation(new double[]{from.longitude(), from.latitude()}).build())
                .build();
    }

    private static double haversine(Point a, Point b) {
        double dLat = Math.toRadians(b.latitude() - a.latitude());
        double dLng = Math.toRadians(b.longitude() - a.longitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude())) * Math.cos(Math.toRadians(b.latitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    public static final class Builder {
        private Point origin;
        private Point destination;
        private final List<Point> waypoints = new ArrayList<>();
        private String profile;
        private Locale language;

        // No server is asked, so the token is not needed.
        public Builder accessToken(String accessToken) {
            return this;
        }

        public Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public Builder addWaypoint(Point waypoint) {
            waypoints.add(waypoint);
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        public Builder language(Locale language) {
            this.language = language;
            return this;
        }

        // Straight legs cross no motorway or toll road, so exclusions change nothing.
        public Builder exclude(String exclude) {
            return this;
        }

        public NavigationRoute build() {
            List<Point> coordinates = new ArrayList<>();
            coordinates.add(origin);
            coordinates.addAll(waypoints);
            coordinates.add(destination);
            return new NavigationRoute(coordinates, profile, language);
        }
    }

    // The retrofit2 Call handed to the callback; it computes the answer instead of sending a request.
    private static final class RouteCall implements Call<DirectionsResponse> {
        private final NavigationRoute route;
        private boolean executed = false;
        private boolean canceled = false;

        RouteCall(NavigationRoute route) {
            this.route = route;
        }

        @Override
        public Response<DirectionsResponse> execute() throws IOException {
            executed = true;
            return Response.success(route.compute());
        }

        // As retrofit does on Android, the answer comes later on the main thread.
        @Override
        public void enqueue(Callback<DirectionsResponse> callback) {
            // A second execute or enqueue runs again here, where a retrofit Call throws
            // IllegalStateException once it has been executed.
            executed = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A cancelled call here never answers at all, where retrofit hands the callback's
                // onFailure an IOException.
                if (!canceled) {
                    callback.onResponse(this, Response.success(route.compute()));
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<DirectionsResponse> clone() {
            return new RouteCall(route);
        }

        @Override
        public Request request() {
            // No HTTP request exists here, so this gives null where a retrofit Call gives the
            // request it sends.
            return null;
        }
    }
}
