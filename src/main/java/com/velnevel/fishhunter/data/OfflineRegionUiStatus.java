/*
 * Wraps a Mapbox OfflineRegion with display state: a region name, a completion flag and a
 * percentage string. The constructor stores only the region, so the name and percentage stay null
 * and isCompleted stays false until their setters run.
 */
package com.velnevel.fishhunter.data;

import com.mapbox.mapboxsdk.offline.OfflineRegion;

public class OfflineRegionUiStatus {
    private OfflineRegion offlineRegion;
    private String regionName;
    private boolean isCompleted;
    /**
     * Progress is kept as preformatted text; nothing in this class parses or checks it.
     */
    private String percentageString;

    public OfflineRegionUiStatus(OfflineRegion offlineRegion) {
        this.offlineRegion = offlineRegion;
    }

    public OfflineRegion getOfflineRegion() {
        return offlineRegion;
    }

    public void setOfflineRegion(OfflineRegion offlineRegion) {
        this.offlineRegion = offlineRegion;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public String getPercentageString() {
        return percentageString;
    }

    public void setPercentageString(String percentageString) {
        this.percentageString = percentageString;
    }
}
