/*
 * Stores a day's plan as a JSON array string of task ids and parses it back; an extension gives
 * the streak of checked-in plans.
 */
package eu.dordalix.app

import org.json.JSONArray
import java.time.LocalDate

data class PlannedDay(
    val day: String,
    val taskIdsJson: String,
    val checkedIn: Boolean = false,
    val approved: Boolean = false
) {
    /**
     * Malformed JSON yields an empty set instead of throwing.
     */
    fun taskIds(): Set<String> = runCatching {
        val array = JSONArray(taskIdsJson)
        (0 until array.length()).map(array::getString).toSet()
    }.getOrDefault(emptySet())

    companion object {
        // Ids are deduplicated and sorted so equal sets give identical JSON, e.g. b, a, b becomes
        // a, b.
        fun create(day: String, ids: Collection<String>) = PlannedDay(day, JSONArray(ids.distinct().sorted()).toString())
    }
}

fun UiState.dayStreak(day: LocalDate) = PlannedDayRules.streak(dayPlans, day)
