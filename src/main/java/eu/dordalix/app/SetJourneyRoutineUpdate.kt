/*
 * Stores the routine id under the journeyRoutine key; setJourneyRoutine rejects blank ids before
 * this step runs.
 */
package eu.dordalix.app

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class SetJourneyRoutineUpdate(private val id: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[stringPreferencesKey("journeyRoutine")] = id
    }
}
