/*
 * Edit step that adoptPip hands to store.edit: in one transaction it sets the growing goal to the
 * chosen day count, marks Pip as hatched and marks the intro seen through the shared Settings key.
 */
package eu.dordalix.app

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal class AdoptPipUpdate(private val days: Int, private val settings: Settings) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[stringPreferencesKey("pipColour")] = "lavender"
        preferences[intPreferencesKey("growingGoal")] = days
        preferences[booleanPreferencesKey("pipHatched")] = true
        preferences[settings.introSeen] = true
    }
}
