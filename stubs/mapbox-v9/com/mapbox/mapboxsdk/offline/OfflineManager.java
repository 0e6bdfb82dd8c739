// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.offline.OfflineManager (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The offline store: the regions with their definition, metadata and progress, kept in a JSON file of the app. */
public class OfflineManager {
    private static final String TAG = "Mbgl-OfflineManager";
    private static OfflineManager instance;

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File file;
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;

    private OfflineManager(Context context) {
        // The SDK keeps offline regions in its SQLite offline database; this stub keeps them in
        // one JSON file in the app's files directory, read once here and rewritten whole by each
        // save().
        file = new File(context.getFilesDir(), "mbgl-offline.json");
        load();
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context.getApplicationContext());
        }
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list = regions.toArray(new OfflineRegion[0]);
        handler.post(() -> callback.onList(list));
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        // In the SDK a failure to store the new region reaches the callback's onError; here a
        // failed save() is only logged, and onCreate is still posted with the region kept in
        // memory.
        OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata, 0);
        regions.add(region);
        save();
        handler.post(() -> callback.onCreate(region));
    }

    void delete(OfflineRegion region) {
        regions.remove(region);
        save();
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject store = new JSONObject(bytes.toString("UTF-8"));
            nextId = store.getLong("nextId");
            JSONArray list = store.getJSONArray("regions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                        r.getString("styleURL"),
                        LatLngBounds.from(r.getDouble("north"), r.getDouble("east"), r.getDouble("south"), r.getDouble("west")),
                        r.getDouble("minZoom"), r.getDouble("maxZoom"), (float) r.getDouble("pixelRatio"),
                        r.getBoolean("includeIdeographs"));
                byte[] metadata = r.has("metadata") ? Base64.decode(r.getString("metadata"), Base64.NO_WRAP) : null;
                regions.add(new OfflineRegion(this, r.getLong("id"), definition, metadata, r.getLong("completed")));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not read the offline store", e);
        }
    }

    void save() {
        try {
            JSONArray list = new JSONArray();
            for (OfflineRegion region : regions) {
                OfflineRegionDefinition definition = region.getDefinition();
                LatLngBounds bounds = definition.getBounds();
                JSONObject r = new JSONObject()
                        .put("id", region.getID())
                        .put("styleURL", definition.getStyleURL())
                        .put("north", bounds.getLatNorth())
                        .put("east", bounds.getLonEast())
                        .put("south", bounds.getLatSouth())
                        .put("west", bounds.getLonWest())
                        .put("minZoom", definition.getMinZoom())
                        .put("maxZoom", definition.getMaxZoom())
                        .put("pixelRatio", definition.getPixelRatio())
                        .put("includeIdeographs", definition.getIncludeIdeographs())
                        .put("completed", region.completedResourceCount);
                if (region.getMetadata() != null) {
                    r.put("metadata", Base64.encodeToString(region.getMetadata(), Base64.NO_WRAP));
                }
                list.put(r);
            }
            JSONObject store = new JSONObject().put("nextId", nextId).put("regions", list);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(store.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not write the offline store", e);
        }
    }
}
