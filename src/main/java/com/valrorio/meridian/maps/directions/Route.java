package com.valrorio.meridian.maps.directions;

import java.io.Serializable;
import java.util.List;

/**
 * A way from a source to a destination, step by step.
 */
public class Route implements Serializable {

    private final List<RouteStep> steps;

    /**
     * The list is kept as given, not copied; getSteps returns it.
     */
    Route(List<RouteStep> steps) {
        this.steps = steps;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }
}
