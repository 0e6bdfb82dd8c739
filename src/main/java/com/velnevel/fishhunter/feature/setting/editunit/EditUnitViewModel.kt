/*
 * Exposes the user's saved unit system to the settings screen and writes changes back through the
 * preferences repository. Reads arrive as a StateFlow derived from the preferences flow, while
 * writes run on the view model's coroutine scope.
 */
package com.velnevel.fishhunter.feature.setting.editunit

import androidx.lifecycle.viewModelScope
import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.data.Units
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class EditUnitViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository
) : BaseViewModel() {

    /**
     * Shows METRIC until preferences emit, and keeps the upstream alive for 5000 ms after the last
     * collector leaves.
     */
    val unitsStateFlow: StateFlow<Units> =
        userPreferencesRepository.userPreferencesFlow.map { it.units }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = Units.METRIC
        )

    /**
     * Fire-and-forget: the new value reaches unitsStateFlow only once the repository's flow emits
     * it again.
     */
    fun updateUnits(units: Units) {
        viewModelScope.launch {
            userPreferencesRepository.updateUnits(units)
        }
    }
}
