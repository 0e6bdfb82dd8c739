/*
 * Keeps a bounded, rolling history of sonar pings, one SonarPingData per column, plus a separate
 * rolling list of Paint objects. The depth and fish-position methods append new columns and drop
 * the oldest entry once the list reaches maxNumberOfColumns. The other methods attach depth,
 * temperature, colour, single-int, fish and weed arrays to the newest entry or to the entry at a
 * given index. Each compound step runs in a synchronized block on the list itself, which is the
 * lock the synchronized wrapper uses for its own calls, so other threads see whole updates.
 * setDataSize must set a positive column count before the first append.
 */
package com.velnevel.fishhunter.sonar;

import android.graphics.Paint;

import com.velnevel.fishhunter.data.SonarDepthInfo;
import com.velnevel.fishhunter.data.SonarPingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SonarData {
    public final String TAG = getClass().getSimpleName();

    /**
     * Upper bound for both lists. It stays 0 until setDataSize gets a positive value, and the trim
     * step in the append methods needs it to be at least 1.
     */
    private int maxNumberOfColumns = 0;
    /**
     * Only stored and returned for callers; nothing in this class reads it.
     */
    private int maxSizeNeeded = 0;

    // Synced because they are written and read from different threads
    public List<SonarPingData> syncedV2SonarData = Collections.synchronizedList(new ArrayList<SonarPingData>());
    /**
     * Bounded by the same maxNumberOfColumns as the ping list but locked separately, so Paint
     * updates never wait on ping updates.
     */
    public List<Paint> syncedPaintArray = Collections.synchronizedList(new ArrayList<Paint>());

    public void setDataSize(int maxNumberOfColumns) {
        // Zero or negative sizes are ignored and the previous bound stays. A lower bound takes
        // effect on the next append, which trims the list down to it.
        if (maxNumberOfColumns > 0) {
            this.maxNumberOfColumns = maxNumberOfColumns;
        }
    }

    public void setMaxSizeNeeded(int maxSizeNeeded) {
        this.maxSizeNeeded = maxSizeNeeded;
    }

    public int getMaxSizeNeeded() {
        return this.maxSizeNeeded;
    }

    public void resetPaintArray() {
        synchronized (syncedPaintArray) {
            syncedPaintArray.clear();
        }
    }
    public void clearSonarData() {
        synchronized (syncedV2SonarData) {
            syncedV2SonarData.clear();
        }
    }

    public int getMaxNumberOfColumns() {
        return maxNumberOfColumns;
    }

    public void checkAndAddDepthValue(SonarDepthInfo sonarDepthInfo) {
        synchronized (syncedV2SonarData) {
            // An empty list makes this a no-op. Otherwise only the newest column is filled, and
            // only if it has no depth yet, so a depth set when the entry was created is never
            // replaced.
            if (syncedV2SonarData.size() > 0) {
                SonarPingData sonarPingData = syncedV2SonarData.get(syncedV2SonarData.size() - 1);
                if (sonarPingData.sonarDepthInfo == null) {
                    sonarPingData.sonarDepthInfo = sonarDepthInfo;
                }
            }
        }
    }

    /**
     * Same first-write-wins rule, but for the entry at position, which must lie in 0..size-1
     * because the emptiness check does not guard the index. Indices shift down by one each time an
     * append trims the list.
     */
    public void checkAndAddDepthValue(int position, SonarDepthInfo sonarDepthInfo) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() > 0) {
                SonarPingData sonarPingData = syncedV2SonarData.get(position);
                if (sonarPingData.sonarDepthInfo == null) {
                    sonarPingData.sonarDepthInfo = sonarDepthInfo;
                }
            }
        }
    }

    /**
     * Unlike the other attach methods this one overwrites, so the newest column always holds the
     * latest temperature reported while it was newest.
     */
    public void checkAndAddWaterTemperatureValue(float waterTemperature) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() > 0) {
                SonarPingData sonarPingData = syncedV2SonarData.get(syncedV2SonarData.size() - 1);
                sonarPingData.waterTemperature = waterTemperature; //Only the newest value matters
            }
        }
    }

    /**
     * The array reference itself is stored, so later writes into the same array show up in the
     * stored column.
     */
    public void checkAndAddIntColorColumn(int[] intColorColumn) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() > 0) {
                SonarPingData sonarPingData = syncedV2SonarData.get(syncedV2SonarData.size() - 1);
                if (sonarPingData.colorIntColumn == null) {
                    sonarPingData.colorIntColumn = intColorColumn;
                }
            }
        }
    }

    public void checkAndAddIntColorColumn(int position, int[] intColorColumn) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() > 0) {
                SonarPingData sonarPingData = syncedV2SonarData.get(position);
                if (sonarPingData.colorIntColumn == null) {
                    sonarPingData.colorIntColumn = intColorColumn;
                }
            }
        }
    }

    public void checkAndAddSingleIntColumn(int[] singleIntColumn) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() > 0) {
                SonarPingData sonarPingData = syncedV2SonarData.get(syncedV2SonarData.size() - 1);
                if (sonarPingData.singleIntArray == null) {
                    sonarPingData.singleIntArray = singleIntColumn;
                }
            }
        }
    }

    public void checkAndAddSingleIntColumn(int position, int[] singleIntColumn) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() > 0) {
                SonarPingData sonarPingData = syncedV2SonarData.get(position);
                if (sonarPingData.singleIntArray == null) {
                    sonarPingData.singleIntArray = singleIntColumn;
                }
            }
        }
    }

    public void checkAndAddPaint(Paint newPaint) {
        synchronized (syncedPaintArray) {
            // Once full, drop the oldest Paint before appending. With a bound of 3, [p1,p2,p3]
            // becomes [p2,p3] and then [p2,p3,p4]. If the bound was lowered, subList(1, max) also
            // cuts everything past it, so the list ends at exactly max entries.
            if (syncedPaintArray.size() >= maxNumberOfColumns) {
                List<Paint> newFilteredArray = new ArrayList<Paint>();
                newFilteredArray = syncedPaintArray.subList(1, maxNumberOfColumns);
                // The subList view is copied first because clearing the backing list would
                // invalidate the view before addAll could read it.
                newFilteredArray = new ArrayList<Paint>(newFilteredArray);
                syncedPaintArray.clear();
                syncedPaintArray.addAll(newFilteredArray);
            }
            syncedPaintArray.add(newPaint);
        }
    }

    public void checkAndAddDepthValueV2(SonarDepthInfo sonarDepthInfo) {
        synchronized (syncedV2SonarData) {
            // Same rolling trim as checkAndAddPaint. A depth append creates a new column, and the
            // position-less attach methods then fill its other arrays.
            if (syncedV2SonarData.size() >= maxNumberOfColumns) {
                List<SonarPingData> newFilteredArray = new ArrayList<SonarPingData>();
                newFilteredArray = syncedV2SonarData.subList(1, maxNumberOfColumns);
                newFilteredArray = new ArrayList<SonarPingData>(newFilteredArray);
                syncedV2SonarData.clear();
                syncedV2SonarData.addAll(newFilteredArray);
            }
            SonarPingData newPingData = new SonarPingData();
            newPingData.sonarDepthInfo = sonarDepthInfo;
            syncedV2SonarData.add(newPingData);
        }
    }

    public void checkAndAddToFishPositionsArray(int[] maybeNewFishPositions, int[] maybeNewFishSizes, int lastAddedIndex) {
        synchronized (syncedV2SonarData) {
            // Every fish append also starts its own column, so a depth append and a fish append
            // each add an entry.
            if (syncedV2SonarData.size() >= maxNumberOfColumns) {
                List<SonarPingData> newFilteredArray = new ArrayList<SonarPingData>();
                newFilteredArray = syncedV2SonarData.subList(1, maxNumberOfColumns);
                newFilteredArray = new ArrayList<SonarPingData>(newFilteredArray);
                syncedV2SonarData.clear();
                syncedV2SonarData.addAll(newFilteredArray);
            }
            SonarPingData newPingData = new SonarPingData();
            newPingData.fishPositionArray = maybeNewFishPositions;
            newPingData.fishSizesArray = maybeNewFishSizes;
            syncedV2SonarData.add(newPingData);
        }
    }

    public void checkAndAddToFishPositionsArray2(float[] maybeNewFishPositions, int[] maybeNewFishSizes, int lastAddedIndex) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() >= maxNumberOfColumns) {
                List<SonarPingData> newFilteredArray = new ArrayList<SonarPingData>();
                newFilteredArray = syncedV2SonarData.subList(1, maxNumberOfColumns);
                newFilteredArray = new ArrayList<SonarPingData>(newFilteredArray);
                syncedV2SonarData.clear();
                syncedV2SonarData.addAll(newFilteredArray);
            }
            SonarPingData newPingData = new SonarPingData();
            newPingData.fishPositionsArrayV2 = maybeNewFishPositions;
            newPingData.fishSizesArrayV2 = maybeNewFishSizes;
            syncedV2SonarData.add(newPingData);
        }
    }

    /**
     * Unlike the other fish methods this does not append. It fills the entry at dataStartPosition,
     * such as an index returned by checkAndAddToFishPossiblyPositionsArray2, and sets each of the
     * three arrays only if it is still null.
     */
    public void checkAndAddToFishPositionsArray3(int dataStartPosition, float[] maybeNewFishPositions, int[] maybeNewFishSizes, int[] maybeNewMaxFishIntensity, int lastAddedIndex) {
        synchronized (syncedV2SonarData) {
            // Only the fish positions are filled in here, not paint or sonar column data
            if (syncedV2SonarData.size() > 0) { // always check
                // The size check does not cover dataStartPosition, so it must be below size. The
                // null test matters only for null entries added through the public list.
                if (syncedV2SonarData.get(dataStartPosition) != null) {
                    SonarPingData pingData = syncedV2SonarData.get(dataStartPosition);
                    if (pingData.fishPositionsArrayV2 == null) {
                        // First assignment
                        pingData.fishPositionsArrayV2 = maybeNewFishPositions;
                    }
                    if (pingData.fishSizesArrayV2 == null) {
                        // First assignment
                        pingData.fishSizesArrayV2 = maybeNewFishSizes;
                    }
                    if (pingData.fishMaxIntensityArrayV2 == null) {
                        // First assignment
                        pingData.fishMaxIntensityArrayV2 = maybeNewMaxFishIntensity;
                    }
                } // If not correct mapped data, we will just have to live with losing positions here...
            } //Array is not ready yet...
        }
    }

    /**
     * Returns the new entry's index, which is maxNumberOfColumns - 1 once the list is full. With a
     * bound of 200, every append after the 200th returns 199. After the next trimming append, a
     * previously returned 199 points to the newer column, one later than the one it named.
     */
    public int checkAndAddToFishPossiblyPositionsArray2(float[] maybeNewWaterFilteredFishPositions, int[] maybeNewWaterFilteredFishSizes, int[] maybeNewWaterFilteredMaxFishIntensity, int lastAddedIndex) {
        synchronized (syncedV2SonarData) {
            if (syncedV2SonarData.size() >= maxNumberOfColumns) {
                List<SonarPingData> newFilteredArray = new ArrayList<SonarPingData>();
                newFilteredArray = syncedV2SonarData.subList(1, maxNumberOfColumns);
                newFilteredArray = new ArrayList<SonarPingData>(newFilteredArray);
                syncedV2SonarData.clear();
                syncedV2SonarData.addAll(newFilteredArray);
            }
            SonarPingData newPingData = new SonarPingData();
            newPingData.fishPossiblyPositionsArray = maybeNewWaterFilteredFishPositions;
            newPingData.fishPossiblySizesArray = maybeNewWaterFilteredFishSizes;
            newPingData.fishPossiblyMaxIntensityArray = maybeNewWaterFilteredMaxFishIntensity;
            syncedV2SonarData.add(newPingData);
            //Grab the index of the added entry and send it back to the caller
            return syncedV2SonarData.size() - 1;
        }
    }

    public void checkAndAddToWeedPositionsArray(int[] weedPositionsArray, int lastAddedIndex) {
        synchronized (syncedV2SonarData) {
            // Weeds go only on the newest column and only if it has none yet. With an empty list
            // the array is dropped.
            if (syncedV2SonarData.size() > 0) { // always check
                SonarPingData pingData = syncedV2SonarData.get(syncedV2SonarData.size() - 1);
                if (pingData.weedPositionsArray == null) { // First assignment
                    pingData.weedPositionsArray = weedPositionsArray;
                }
            } //Array is not ready yet...
        }
    }
}
