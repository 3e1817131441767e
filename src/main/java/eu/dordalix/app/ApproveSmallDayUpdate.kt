/*
 * Writes the day under journeySmallDay; approveSmallDay first parses it as an ISO date, so
 * malformed days never reach this step.
 */
package eu.dordalix.app

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class ApproveSmallDayUpdate(private val day: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[stringPreferencesKey("journeySmallDay")] = day
    }
}
