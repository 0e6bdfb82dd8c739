package com.velnevel.fishhunter.core.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.velnevel.fishhunter.data.Units
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The preferences the app changes, as stored in the file. The paired sonars are not changed by
 * the app, so they always come from the UserPreferences defaults.
 */
@Serializable
private data class StoredUserPreferences(
    val units: Units = Units.METRIC,
    val fcmToken: String = "",
    val showWelcomeModal: Boolean = true
)

/**
 * Stores UserPreferences as JSON.
 */
object UserPreferencesSerializer : Serializer<UserPreferences> {
    private val json = Json { ignoreUnknownKeys = true }

    override val defaultValue: UserPreferences = UserPreferences()

    override suspend fun readFrom(input: InputStream): UserPreferences {
        val stored = try {
            json.decodeFromString(StoredUserPreferences.serializer(), input.readBytes().decodeToString())
        } catch (e: SerializationException) {
            throw CorruptionException("Cannot read user preferences", e)
        }
        return defaultValue.copy(units = stored.units, fcmToken = stored.fcmToken, showWelcomeModal = stored.showWelcomeModal)
    }

    override suspend fun writeTo(t: UserPreferences, output: OutputStream) {
        val stored = StoredUserPreferences(t.units, t.fcmToken, t.showWelcomeModal)
        output.write(json.encodeToString(StoredUserPreferences.serializer(), stored).encodeToByteArray())
    }
}
