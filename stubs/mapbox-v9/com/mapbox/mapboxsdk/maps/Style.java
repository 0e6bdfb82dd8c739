// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.maps.Style (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A loaded style: its JSON, and the images, sources and layers added at run time, which the map view draws. */
public class Style {
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String url;

        public Builder fromUrl(String url) {
            this.url = url;
            return this;
        }

        String getUri() {
            return url;
        }
    }

    private final MapView mapView;
    private final String json;
    final Map<String, Bitmap> images = new HashMap<>();
    final Map<String, Source> sources = new LinkedHashMap<>();
    /** Bottom to top. */
    final List<Layer> layers = new ArrayList<>();
    private final Owner owner = new Owner();

    Style(MapView mapView, String json) {
        this.mapView = mapView;
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    /**
     * Unlike the SDK, where these style calls first check that this style is still the one the map
     * has loaded and throw IllegalStateException once a newer style is loading or loaded, this
     * stub makes no such check.
     */
    public void addImage(String name, Bitmap image) {
        images.put(name, image);
        mapView.invalidate();
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
        source.setOwner(owner);
        mapView.sourceChanged(source.getId());
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    public void addLayer(Layer layer) {
        addLayerBelow(layer, null);
    }

    /** Just below the named layer; on top when there is no such layer, as the SDK does. */
    public void addLayerBelow(Layer layer, String below) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        int index = layers.size();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                index = i;
                break;
            }
        }
        layers.add(index, layer);
        layer.setOwner(owner);
        mapView.invalidate();
    }

    private final class Owner implements Layer.Owner, Source.Owner {
        @Override
        public void layerChanged(Layer layer) {
            mapView.invalidate();
        }

        @Override
        public void sourceChanged(Source source) {
            mapView.sourceChanged(source.getId());
        }
    }
}
