package eu.dordalix.app

import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.Base64

/**
 * Plain rules shared by Rules, Reminders and Settings, kept free of Android and Room types.
 */
object CoreRules {
    /**
     * A running timer counts down to its deadline and never goes below zero; a paused one keeps
     * its stored remaining time.
     */
    fun remaining(running: Boolean, deadline: Long, remainingMs: Long, now: Long): Long =
        if (running) (deadline - now).coerceAtLeast(0L) else remainingMs

    /**
     * days is a weekday mask with Monday as the lowest bit, so 127 means every day; dayOfWeek is
     * ISO, 1 (Monday) to 7 (Sunday).
     */
    fun eligible(days: Int, dayOfWeek: Int): Boolean =
        (days and (1 shl (dayOfWeek - 1))) != 0

    /**
     * The first hour:minute after now on an eligible day, scanning today plus seven days; null
     * when the mask has no day set.
     */
    fun nextTime(hour: Int, minute: Int, days: Int, now: ZonedDateTime): ZonedDateTime? =
        (0L..7L).asSequence()
            .map { now.toLocalDate().plusDays(it) }
            .filter { eligible(days, it.dayOfWeek.value) }
            .map { it.atTime(hour, minute).atZone(now.zone) }
            .firstOrNull { it.isAfter(now) }

    /**
     * SHA-256 over the salt followed by the PIN's UTF-8 bytes, Base64-encoded.
     */
    fun pinHash(pin: String, salt: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        return Base64.getEncoder().encodeToString(digest.digest(pin.toByteArray(Charsets.UTF_8)))
    }
}
