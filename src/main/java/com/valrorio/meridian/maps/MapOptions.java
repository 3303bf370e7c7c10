/*
 * Holds map display settings in public mutable fields; the copy constructor and set copy all six,
 * so a new field must also be copied in set or copies will keep its default.
 */
package com.valrorio.meridian.maps;

import java.io.Serializable;

/**
 * How a MapView shows its map: which controls it hides, its accent colour and the placemark
 * label size.
 */
public class MapOptions implements Serializable {

    public boolean HIDE_MAP_LABEL;
    public boolean HIDE_LEVELS_CONTROL;
    public boolean HIDE_LOCATION_BUTTON;
    public boolean HIDE_ACCESSIBILITY_BUTTON;
    public int ACCENT_COLOR = 0xFF1B5E9E;
    public float PLACEMARK_FONT_SIZE = 12;

    public MapOptions() {}

    public MapOptions(MapOptions other) {
        set(other);
    }

    /**
     * A new instance each call, so a caller can change it without affecting others.
     */
    public static MapOptions getDefaultOptions() {
        return new MapOptions();
    }

    public void set(MapOptions other) {
        HIDE_MAP_LABEL = other.HIDE_MAP_LABEL;
        HIDE_LEVELS_CONTROL = other.HIDE_LEVELS_CONTROL;
        HIDE_LOCATION_BUTTON = other.HIDE_LOCATION_BUTTON;
        HIDE_ACCESSIBILITY_BUTTON = other.HIDE_ACCESSIBILITY_BUTTON;
        ACCENT_COLOR = other.ACCENT_COLOR;
        PLACEMARK_FONT_SIZE = other.PLACEMARK_FONT_SIZE;
    }
}
