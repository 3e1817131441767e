/*
 * Decides when a routine reminder fires and what it says; next tries today and the following seven
 * days, shifts the routine time 15 minutes per stage, and keeps the first eligible future slot
 * outside quiet hours.
 */
package eu.dordalix.app

import java.time.LocalTime
import java.time.ZonedDateTime

object ReminderPolicy {
    /**
     * Quiet hours may wrap midnight: start 21 and end 7 make hours 21–23 and 0–6 quiet, and equal
     * bounds make every hour quiet.
     */
    fun quiet(profile: Profile, time: LocalTime) = if (profile.quietStart < profile.quietEnd) {
        time.hour in profile.quietStart..<profile.quietEnd
    } else time.hour !in profile.quietEnd..<profile.quietStart

    fun message(stage: Int) = when (stage) {
        0 -> "Ready for one little step? Let's try together."
        1 -> "Pip is waving hello. Your routine is here when you're ready."
        else -> "Need help, a break, or more time? You can ask an adult."
    }

    fun next(routine: Routine, profile: Profile, stage: Int, now: ZonedDateTime): ZonedDateTime? {
        if (!profile.notificationsEnabled || !routine.reminder || stage !in 0..profile.reminderRepeats) return null
        return (0L..7L).asSequence()
            .mapNotNull { offset ->
                val day = now.toLocalDate().plusDays(offset)
                val candidate = day.atTime(routine.hour, routine.minute)
                    .atZone(now.zone).plusMinutes(15L * stage)
                // If the stage shift crosses midnight, the date changes and that day is skipped.
                candidate.takeIf {
                    it.toLocalDate() == day && Rules.eligible(routine, day) && it.isAfter(now) &&
                        !quiet(profile, it.toLocalTime())
                }
            }.firstOrNull()
    }
}
