/*
 * Schedules routine and timer alarms through AlarmManager and posts reminder notifications. Each
 * routine gets up to three staged alarms, with times taken from ReminderPolicy and the user
 * profile in the settings flow. The timer gets one alarm at its deadline. Every alarm is a
 * broadcast to ReminderReceiver whose action string names it, so scheduling the same action again
 * replaces the old alarm. restore re-arms all alarms from the stored routines and the current
 * timer.
 */
package eu.dordalix.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first

object Reminders {
    private const val CHANNEL = "routines"

    /**
     * Request code is fixed at 0 and extras don't count when PendingIntents are matched, so the
     * action string alone decides which alarm this refers to.
     */
    private fun pending(context: Context, id: String) = PendingIntent.getBroadcast(
        context, 0, Intent(context, ReminderReceiver::class.java).setAction(id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    suspend fun routine(context: Context, routine: Routine) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        // Clears any alarm stored under the bare routine action, without a stage suffix, before
        // the staged ones are rebuilt.
        alarms.cancel(pending(context, "routine:${routine.id}"))
        val profile = (context.applicationContext as StepsApp).settings.profile.first()
        // Stages 0 to 2 each get their own action; for a routine with id 7, stage 1 is
        // "routine:7:1". A stage for which ReminderPolicy returns null is cancelled and not
        // rescheduled.
        repeat(3) { stage ->
            val id = "routine:${routine.id}:$stage"; alarms.cancel(pending(context, id))
            val next = ReminderPolicy.next(routine, profile, stage, ZonedDateTime.now()) ?: return@repeat
            // The planned trigger time is passed as an extra in epoch millis. It doesn't affect
            // matching, so the cancel above still finds this alarm.
            val intent = Intent(context, ReminderReceiver::class.java).setAction(id).putExtra("scheduled", next.toInstant().toEpochMilli())
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(),
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    }

    fun nextTime(routine: Routine, now: ZonedDateTime) = CoreRules.nextTime(routine.hour, routine.minute, routine.days, now)

    suspend fun timer(context: Context, state: TimerState?) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val pending = pending(context, "timer"); alarms.cancel(pending)
        // The timer alarm is always cancelled first. It is re-armed only if notifications are on,
        // the timer is running, it belongs to today (compared as an ISO date string), and its
        // deadline is still in the future.
        if (!(context.applicationContext as StepsApp).settings.profile.first().notificationsEnabled
            || state?.running != true || state.day != LocalDate.now().toString() || state.deadline <= System.currentTimeMillis()) return
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, state.deadline, pending)
    }

    suspend fun notify(context: Context, text: String, id: Int, calm: Boolean = false, language: String = "en") {
        if (!(context.applicationContext as StepsApp).settings.profile.first().notificationsEnabled) return
        val strings = AppStrings(context, language)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Recreating an existing channel with the same id doesn't add a second one, so this runs
        // on every call.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, strings("Gentle reminders"), NotificationManager.IMPORTANCE_DEFAULT))
        // The runtime permission only blocks posting on API 33 and newer, where POST_NOTIFICATIONS
        // exists.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            && Build.VERSION.SDK_INT >= 33) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The notification disappears after one hour (3,600,000 ms). Because of inSampleSize 4,
        // the icon is decoded at a quarter of its width and height. If posting throws
        // SecurityException, nothing is posted.
        try { manager.notify(id, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_leaf)
            .setContentTitle("Little Steps")
            .setContentText(strings(text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(strings(text)))
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, if (calm) R.drawable.pip_calm else R.drawable.pip_wave, BitmapFactory.Options().apply { inSampleSize = 4 }))
            .setContentIntent(open).setTimeoutAfter(3_600_000)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setAutoCancel(true).build()) }
        catch (_: SecurityException) {}
    }

    suspend fun restore(context: Context) {
        val repo = (context.applicationContext as StepsApp).repository
        // Reads one snapshot of the routines flow, then reschedules each routine and the current
        // timer in turn.
        repo.dao.routines().first().forEach { routine(context, it) }
        timer(context, repo.dao.currentTimer())
    }
}
