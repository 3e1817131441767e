package eu.dordalix.app

import java.time.LocalDate

/**
 * Counts the recorded journey days that are not after [today]. Days that cannot be parsed
 * as dates do not count.
 */
object GrowingBondRules {
    /**
     * Parsing expects ISO yyyy-MM-dd strings, as LocalDate.parse without a formatter requires.
     */
    fun days(j: JourneyProgress, today: LocalDate): Int =
        j.days.count { day ->
            runCatching { !LocalDate.parse(day).isAfter(today) }.getOrDefault(false)
        }
}
