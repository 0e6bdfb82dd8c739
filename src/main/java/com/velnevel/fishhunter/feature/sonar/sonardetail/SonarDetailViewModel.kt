/*
 * Reads the paired sonars from stored user preferences as state flows and sends a reboot command
 * to the sonar over UDP. A Compose state flag marks when a reboot is in progress. Each call to
 * getPairedSonar builds its own flow. rebootSonar sets the flag, then clears it once the send call
 * returns.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.datastore.UserPreferences
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.core.service.UdpKernel
import com.velnevel.fishhunter.data.PairedSonar
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class SonarDetailViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
) : BaseViewModel() {

    /**
     * Compose-observable flag, so the UI recomposes when rebootSonar sets it to true and again
     * when the flag is cleared after the command call returns.
     */
    internal var isRebooting by mutableStateOf(false)

    /**
     * Each call builds a new StateFlow that starts at null until preferences emit. It keeps
     * collecting upstream for 5000 ms after the last subscriber leaves, so brief resubscriptions
     * reuse it.
     */
    fun getPairedSonar(index: Int): StateFlow<PairedSonar?> {
        return userPreferencesRepository.userPreferencesFlow.map<UserPreferences, PairedSonar?> {
            it.pairedSonars[index]
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    }

    internal fun rebootSonar() {
        isRebooting = true
        viewModelScope.launch {
            // A new UdpKernel is built for every reboot, aimed at the fixed sonar address from
            // Constants.
            val kernel = UdpKernel(com.velnevel.fishhunter.utils.Constants.SONAR_IP)
            val result = async {
                kernel.sendRebootCommandAndDisconnect()
            }
            // The launched coroutine suspends here until sendRebootCommandAndDisconnect returns,
            // so isRebooting is cleared only after that call completes.
            result.await()
            isRebooting = false
        }
    }
}
