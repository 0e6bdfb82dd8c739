// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.offline.OfflineRegion (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * A region of the offline store. Its resources are the tiles of its pyramid (every zoom from
 * the minimum to the maximum over its bounds); the stand-in map draws no tiles and has no tile
 * server, so while the download is active the tiles are counted in as stored, a tenth at a time,
 * and the observer is told each step. Past the SDK's 6000-tile limit the download does not start.
 */
public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    static final long TILE_COUNT_LIMIT = 6000;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    private final OfflineManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    long completedResourceCount;
    private int state = STATE_INACTIVE;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata, long completedResourceCount) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.completedResourceCount = completedResourceCount;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    long requiredResourceCount() {
        LatLngBounds bounds = definition.getBounds();
        long count = 0;
        int maxZoom = (int) Math.min(22, Math.ceil(definition.getMaxZoom()));
        for (int z = (int) Math.floor(definition.getMinZoom()); z <= maxZoom; z++) {
            long columns = tileX(bounds.getLonEast(), z) - tileX(bounds.getLonWest(), z) + 1;
            long rows = tileY(bounds.getLatSouth(), z) - tileY(bounds.getLatNorth(), z) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static long tileX(double longitude, int zoom) {
        long n = 1L << zoom;
        return Math.max(0, Math.min(n - 1, (long) Math.floor((longitude + 180.0) / 360.0 * n)));
    }

    private static long tileY(double latitude, int zoom) {
        long n = 1L << zoom;
        double rad = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n;
        return Math.max(0, Math.min(n - 1, (long) Math.floor(y)));
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(completedResourceCount, requiredResourceCount());
    }

    public void setDownloadState(int state) {
        this.state = state;
        if (state == STATE_ACTIVE) {
            handler.post(this::downloadStep);
        }
    }

    private void downloadStep() {
        if (state != STATE_ACTIVE) {
            return;
        }
        long required = requiredResourceCount();
        if (required > TILE_COUNT_LIMIT) {
            state = STATE_INACTIVE;
            if (observer != null) observer.mapboxTileCountLimitExceeded(TILE_COUNT_LIMIT);
            return;
        }
        if (completedResourceCount < required) {
            completedResourceCount = Math.min(required, completedResourceCount + Math.max(1, required / 10));
            manager.save();
        }
        if (observer != null) observer.onStatusChanged(status());
        if (completedResourceCount < required) {
            handler.post(this::downloadStep);
        }
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        handler.post(() -> callback.onStatus(status()));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        state = STATE_INACTIVE;
        manager.delete(this);
        handler.post(callback::onDelete);
    }
}
