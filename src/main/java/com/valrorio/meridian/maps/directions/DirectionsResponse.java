package com.valrorio.meridian.maps.directions;

import java.util.List;

/**
 * The routes found for a directions request, best first.
 */
public class DirectionsResponse {

    private final List<Route> routes;

    /**
     * The list is kept as given, not copied; getRoutes returns it.
     */
    DirectionsResponse(List<Route> routes) {
        this.routes = routes;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
