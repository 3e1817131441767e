/*
 * Handles reminder alarms in a background coroutine, with goAsync holding the broadcast open until
 * finally calls finish. A "timer" action posts a check-in once today's running timer is past its
 * deadline outside quiet hours. A routine action posts its stage message only if every check
 * passes, then calls Reminders.routine.
 */
package eu.dordalix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = (context.applicationContext as StepsApp).repository
                val profile = (context.applicationContext as StepsApp).settings.profile.first()
                val now = ZonedDateTime.now()
                if (intent.action == "timer") {
                    val timer = repository.dao.currentTimer()
                    if (timer?.running == true && timer.day == LocalDate.now().toString() && timer.deadline <= System.currentTimeMillis() && !ReminderPolicy.quiet(profile, now.toLocalTime())) {
                        Reminders.notify(context, "Time to check in. Need a little more time?", 1, true, profile.language)
                    }
                } else if (intent.action?.startsWith("routine:") == true) {
                    // Action format: "routine:<id>:<stage>"
                    val parts = intent.action!!.split(":")
                    // A missing or non-numeric stage becomes -1, which fails the stage range check
                    // below.
                    val id = parts.getOrNull(1); val stage = parts.getOrNull(2)?.toIntOrNull() ?: -1
                    val routine = repository.dao.routines().first().firstOrNull { it.id == id } ?: return@launch
                    val scheduledMs = intent.getLongExtra("scheduled", 0)
                    // This is recomputed from today's date and the routine's current time, so an
                    // alarm for another day or for an edited time won't match the extra.
                    val scheduledInstant = now.toLocalDate().atTime(routine.hour, routine.minute)
                        .atZone(now.zone).plusMinutes(15L * stage).toInstant().toEpochMilli()
                    val current = Rules.current(repository.dao.tasks().first(), repository.dao.history().first(), now.toLocalDate().toString(), routine.id) != null
                    // Delivery must come within an hour, and earlier stages must also come within
                    // 15 minutes, when the next stage is due. With reminderRepeats 2, stage 1
                    // arriving 17 minutes late is dropped.
                    if (profile.ready && routine.reminder && stage in 0..profile.reminderRepeats &&
                        scheduledMs == scheduledInstant &&
                        System.currentTimeMillis() - scheduledMs in 0..3_600_000 &&
                        (stage == profile.reminderRepeats || System.currentTimeMillis() - scheduledMs < 900_000) &&
                        Rules.eligible(routine, now.toLocalDate()) && current && !ReminderPolicy.quiet(profile, now.toLocalTime())
                    ) {
                        // The notification id comes from the routine id, so it is the same for
                        // every stage of one routine.
                        Reminders.notify(context, ReminderPolicy.message(stage), routine.id.hashCode(), stage == 2, profile.language)
                    }
                    // This runs whether or not a notification was posted.
                    Reminders.routine(context, routine)
                }
            } finally { pending.finish() }
        }
    }
}
