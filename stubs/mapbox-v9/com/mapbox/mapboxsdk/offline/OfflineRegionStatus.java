// Stand-in for mapbox-android-sdk 9.2.1's com.mapbox.mapboxsdk.offline.OfflineRegionStatus (served, but its native map library runs only on a device).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    /** The tile count of the region's pyramid is known exactly. */
    public boolean isRequiredResourceCountPrecise() {
        return true;
    }
}
