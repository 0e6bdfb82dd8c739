/*
 * Holds map display and filter settings as public fields that are read and written directly. They
 * cover which pin categories to include, a rating threshold, the people type, the map type and a
 * satellite flag, and catch filters by species and bait id lists, length, weight, and date and
 * time ranges. Separate boolean switches mark which catch filters are on, and two flags say
 * whether catch or pin filters apply at all. toString lists every field.
 */
package com.velnevel.fishhunter.data;

import java.util.ArrayList;
import java.util.Date;

public class MapLayerInfo {
    public boolean pinsWithImagesOnly;
    public boolean includeCatch;
    public boolean includeHazard;
    public boolean includeBaitShop;
    public boolean includeMarina;
    public boolean includeFood;
    public boolean includeFishingSpot;
    public boolean includeOther;
    public int minimumRating;
    public boolean includeUnratedPins;
    public int peopleType;
    public boolean isSatelliteView;
    public int mapType;
    public boolean catchesWithImagesOnly;
    public boolean shouldIncludeCatchFilters;
    public boolean shouldIncludePinFilters;
    public float catchLength;
    public float catchWeight;
    /**
     * The list fields and the Date fields start as null, so code that reads them has to check for
     * null first.
     */
    public ArrayList<String> speciesIdXArray;
    public ArrayList<String> baitIdXArray;
    public ArrayList<String> discludedFollowing;
    public Date startDate;
    public Date endDate;
    public Date startTime;
    public Date endTime;

    public boolean isCatchSpeciesOn;
    public boolean isCatchBaitsOn;
    public boolean isCatchWeightOn;
    public boolean isCatchLengthOn;
    public boolean isCatchMonthOn;

    /**
     * String concatenation writes null lists and dates as the text null and calls toString on
     * non-null ones. Each ArrayList therefore prints its elements, and each Date prints in its
     * default format.
     */
    @Override
    public String toString() {
        return "MapLayerInfo [pinsWithImagesOnly=" + pinsWithImagesOnly
                + ", includeCatch=" + includeCatch
                + ", includeHazard=" + includeHazard + ", includeBaitShop="
                + includeBaitShop + ", includeMarina=" + includeMarina
                + ", includeFood=" + includeFood + ", includeFishingSpot="
                + includeFishingSpot + ", includeOther=" + includeOther
                + ", minimumRating=" + minimumRating + ", includeUnratedPins="
                + includeUnratedPins + ", peopleType=" + peopleType
                + ", isSatelliteView=" + isSatelliteView + ", mapType = " + mapType
                + ", catchesWithImagesOnly=" + catchesWithImagesOnly
                + ", shouldIncludeCatchFilters=" + shouldIncludeCatchFilters
                + ", shouldIncludePinFilters=" + shouldIncludePinFilters
                + ", catchLength=" + catchLength + ", catchWeight="
                + catchWeight + ", speciesIdXArray=" + speciesIdXArray
                + ", baitIdXArray=" + baitIdXArray + ", discludedFollowing="
                + discludedFollowing + ", startDate=" + startDate
                + ", endDate=" + endDate + ", startTime=" + startTime
                + ", endTime="
                + endTime + ", isCatchSpeciesOn=" + isCatchSpeciesOn
                + ", isCatchBaitsOn=" + isCatchBaitsOn + ", isCatchWeightOn="
                + isCatchWeightOn + ", isCatchLengthOn=" + isCatchLengthOn
                + ", isCatchMonthOn=" + isCatchMonthOn + "]";
    }
}
