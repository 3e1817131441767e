/*
 * Writes the notifications flag in one edit; ProfileCollector reads this flag and treats a missing
 * value as enabled.
 */
package eu.dordalix.app

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal class SetNotificationsUpdate(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[booleanPreferencesKey("notificationsEnabled")] = enabled
    }
}
