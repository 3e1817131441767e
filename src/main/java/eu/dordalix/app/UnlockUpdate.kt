package eu.dordalix.app

import androidx.datastore.preferences.core.MutablePreferences

// After five failed attempts the counter resets and unlocking is blocked for one minute.
internal class UnlockUpdate(
	private val valid: Boolean,
	private val settings: Settings,
	private val now: Long,
) : suspend (MutablePreferences) -> Unit {
	override suspend fun invoke(preferences: MutablePreferences) {
		// A valid attempt clears both the failure count and any lock.
		if (valid) {
			preferences[settings.failures] =
					0
			preferences[settings.lockedUntil] =
					0L
		} else {
			val next = (preferences[settings.failures] ?: 0) + 1
			preferences[settings.failures] =
					if (next >= 5) 0 else next
			// Fifth failure with now = 1000 blocks unlocking until 61000 milliseconds.
			if (next >= 5) preferences[settings.lockedUntil] = now + 60_000L
		}
	}
}
