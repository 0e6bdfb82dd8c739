/*
 * Backs a screen that lists saved mapping sessions of one kind, picked from navigation arguments,
 * and deletes the ones the user selects. Calling the suspending loadHistoryData fills sessionList
 * through LocalStoreUpdater; deletion takes positions in that list, removes the matching sessions
 * from storage and then drops them from the list. unitsStateFlow mirrors the user's unit
 * preference for display.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.core.service.LocalStoreUpdater
import com.velnevel.fishhunter.data.SonarWifiType
import com.velnevel.fishhunter.data.Units
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class MappingHistoryViewModel @Inject constructor(
    state: SavedStateHandle,
    userPreferencesRepository: UserPreferencesRepository,
    private val localStoreUpdater: LocalStoreUpdater
): BaseViewModel() {

    /**
     * Each saved argument is an ordinal into the enum's entries; when it is absent the default is
     * used.
     */
    internal val sonarWifiType = state.get<Int>("sonartype")?.let { SonarWifiType.entries[it] } ?: SonarWifiType.SONAR_3D
    internal val historyType = state.get<Int>("type")?.let { MappingHistoryType.entries[it] } ?: MappingHistoryType.BOTTOM_MAPPING

    internal var isDeleting by mutableStateOf(false)

    /**
     * Emits METRIC until preferences arrive, and keeps the upstream for 5 seconds after the last
     * collector leaves.
     */
    internal val unitsStateFlow: StateFlow<Units> = userPreferencesRepository.userPreferencesFlow
        .map { userPreferences ->
            userPreferences.units
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = Units.METRIC
        )

    /**
     * Null means not loaded yet, which is different from an empty list.
     */
    var sessionList by mutableStateOf<List<MappingHistoryItem>?>(null)

    internal fun deleteSelectedDirectory(indexSelected: Set<Int>) {
        sessionList?.let {
            val itemList = it.toMutableList()
            viewModelScope.launch {
                // Indices point into the snapshot taken at call time: for [A, B, C] and {0, 2},
                // sessions A and C are deleted and the list becomes [B].
                val sessionsToBeDelete = indexSelected.map { index -> itemList[index].sessionName }
                // Stays true while storage deletion runs.
                isDeleting = true
                async { localStoreUpdater.deleteHistorySessionsInFile(historyType, sessionsToBeDelete) }.await()
                isDeleting = false
                sessionList = itemList.filterIndexed { index, _ ->
                    !indexSelected.contains(index)
                }
            }
        }
    }

    /**
     * Lists are reversed, so the last entry read comes first. Bathymetric items carry only a name
     * and a start location; other history types leave sessionList unchanged.
     */
    internal suspend fun loadHistoryData() {
        when(historyType) {
            MappingHistoryType.BOTTOM_MAPPING -> {
                sessionList = localStoreUpdater.getBottomMappingSessionInfoFromFile().map {
                    MappingHistoryItem(
                        sessionName = it.timestampString,
                        distance = it.distance,
                        minMaxDepth = it.minMaxDepth,
                        location = it.location
                    )
                }.asReversed()
            }
            MappingHistoryType.BATHYMETRIC_MAP -> {
                sessionList = localStoreUpdater.getBathymetricSessionNamesFromFile().map { name ->
                    MappingHistoryItem(
                        sessionName = name,
                        location = localStoreUpdater.getBathymetricSessionStartLocationFromFile(name)
                    )
                }.asReversed()
            }
            else -> {}
        }
    }
}
