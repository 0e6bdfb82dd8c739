package com.velnevel.fishhunter.core.sonar

import java.util.Collections

/**
 * Rolling window of the decoded pings of one transducer, capped at maxNumberOfColumns entries:
 * the oldest ping is dropped when a new one is appended. The list is also the lock its readers
 * and writers synchronize on, so it is never replaced.
 */
class SonarData {
    private var maxNumberOfColumns = 0
    var maxSizeNeeded = 0

    val syncedV2SonarData: MutableList<SonarPingData> = Collections.synchronizedList(ArrayList())

    /**
     * Location text ("lat, lng") of each history scan decoded into this data.
     */
    val latLngStringList: MutableList<String> = Collections.synchronizedList(ArrayList())

    val lastSonarPingData: SonarPingData?
        get() = synchronized(syncedV2SonarData) { syncedV2SonarData.lastOrNull() }

    fun getMaxNumberOfColumns(): Int = maxNumberOfColumns

    /**
     * Non-positive values are ignored, so the cap keeps its previous value.
     */
    fun setMaxNumberOfColumns(maxNumberOfColumns: Int) {
        if (maxNumberOfColumns > 0) {
            this.maxNumberOfColumns = maxNumberOfColumns
        }
    }

    fun clearSonarData() {
        synchronized(syncedV2SonarData) {
            syncedV2SonarData.clear()
            latLngStringList.clear()
        }
    }

    /**
     * Appends the ping, first dropping the oldest ones so the list stays at the cap.
     */
    fun checkAndAddSonarPingData(sonarPingData: SonarPingData) {
        synchronized(syncedV2SonarData) {
            while (syncedV2SonarData.isNotEmpty() && syncedV2SonarData.size >= maxNumberOfColumns) {
                syncedV2SonarData.removeAt(0)
            }
            syncedV2SonarData.add(sonarPingData)
        }
    }
}
