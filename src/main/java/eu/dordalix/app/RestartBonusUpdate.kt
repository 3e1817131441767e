/*
 * Edit step for restartBonus: only when the bonus under this prefix is marked given does it store
 * the current total as its new baseline and clear the given flag; otherwise nothing changes.
 */
package eu.dordalix.app

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey

internal class RestartBonusUpdate(private val key: String, private val total: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        if (preferences[booleanPreferencesKey("${key}Given")] == true) {
            preferences[intPreferencesKey("${key}Baseline")] = total
            preferences[booleanPreferencesKey("${key}Given")] = false
        }
    }
}
