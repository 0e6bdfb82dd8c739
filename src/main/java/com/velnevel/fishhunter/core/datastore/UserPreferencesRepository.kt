/*
 * Exposes the stored preferences as a flow and changes one field per call: each update copies the
 * current value with that field replaced, so the other fields are kept, and suspends until
 * DataStore has written it.
 */
package com.velnevel.fishhunter.core.datastore

import androidx.datastore.core.DataStore
import com.velnevel.fishhunter.data.Units
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * Reads and updates the stored user preferences.
 */
@Singleton
class UserPreferencesRepository @Inject constructor(
    private val preferencesStore: DataStore<UserPreferences>
) {
    val userPreferencesFlow: Flow<UserPreferences> = preferencesStore.data

    suspend fun updateFcmToken(token: String) {
        preferencesStore.updateData { it.copy(fcmToken = token) }
    }

    suspend fun updateUnits(units: Units) {
        preferencesStore.updateData { it.copy(units = units) }
    }

    suspend fun disableWelcomeScreen() {
        preferencesStore.updateData { it.copy(showWelcomeModal = false) }
    }
}
