// Stand-in for Mapbox Maps v10's com.mapbox.bindgen.Value (Mapbox Maps v10 is served by no registry).
package com.mapbox.bindgen;

/** A style value; only the null value is used. */
public final class Value {
    private static final Value NULL = new Value();

    private Value() {
    }

    public static Value nullValue() {
        return NULL;
    }
}
