/*
 * Collects markers through a Builder and fixes them, with one change type, into a Transaction that
 * callers read through getType and getMarkers.
 */
package com.valrorio.meridian.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A change to a map's markers: adding, updating or removing several at once.
 */
public class Transaction {

    public enum Type { ADD, UPDATE, REMOVE }

    private final Type type;
    private final int animationDuration;
    private final List<Marker> markers;

    private Transaction(Builder builder) {
        type = builder.type;
        animationDuration = builder.animationDuration;
        // The list is copied, so markers added to the builder after build() do not reach this
        // transaction; getMarkers still returns this list itself, not a copy.
        markers = new ArrayList<>(builder.markers);
    }

    public Type getType() {
        return type;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        /**
         * ADD unless setType is called.
         */
        private Type type = Type.ADD;
        private int animationDuration;
        private final List<Marker> markers = new ArrayList<>();

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setAnimationDuration(int animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public Builder addMarkers(Collection<? extends Marker> markers) {
            this.markers.addAll(markers);
            return this;
        }

        public Builder addMarker(Marker marker) {
            markers.add(marker);
            return this;
        }

        public int getSize() {
            // Counts the markers added so far, duplicates included, since the list keeps them.
            return markers.size();
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
