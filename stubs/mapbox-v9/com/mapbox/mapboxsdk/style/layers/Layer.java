// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.style.layers.Layer (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

/** A style layer drawing one source; its properties are kept by name, as PropertyFactory names them. */
public abstract class Layer {
    /** The style holding the layer (stand-in plumbing): told of every property change. */
    public interface Owner {
        void layerChanged(Layer layer);
    }

    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new HashMap<>();
    private Owner owner;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
        if (owner != null) {
            owner.layerChanged(this);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name, T defaultValue) {
        T value = properties.containsKey(name) ? (T) properties.get(name) : defaultValue;
        return new PropertyValue<>(name, value);
    }

    public PropertyValue<String> getVisibility() {
        return getProperty("visibility", Property.VISIBLE);
    }
}
