// Stand-in for Mapbox Maps v10's com.mapbox.bindgen.Expected (Mapbox Maps v10 is served by no registry).
package com.mapbox.bindgen;

/** Either a value or an error. */
public final class Expected<E, V> {
    private final E error;
    private final V value;

    public Expected(E error, V value) {
        this.error = error;
        this.value = value;
    }

    public V getValue() {
        return value;
    }
}
