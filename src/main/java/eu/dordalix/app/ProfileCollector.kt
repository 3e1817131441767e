/*
 * Adapts each preferences snapshot into exactly one Profile emitted downstream; ProfileFlow
 * creates one of these per collection, so nothing is cached between snapshots. Keys come mostly
 * from Settings, with a few raw key names, and the bonus and journey parts are read through
 * Settings.bonus and Settings.journey.
 */
package eu.dordalix.app

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey

import kotlinx.coroutines.flow.FlowCollector

// Turns each stored preferences snapshot into a Profile, filling in defaults for missing values.
class ProfileCollector(
	private val collector: FlowCollector<Profile>,
	private val settings: Settings,
) : FlowCollector<Preferences> {
	override suspend fun emit(prefs: Preferences) {
		// Values are range-checked as well as defaulted: a stored language outside appLanguages
		// resolves to "en" while the next flag reports false (also when no language is stored), a
		// growing goal other than 3, 5 or 7 becomes 3, and a negative shop total reads as 0.
		collector.emit(
			Profile(
				prefs[settings.ready] ?: false,
				prefs[settings.name] ?: "Explorer",
				prefs[settings.age] ?: 8,
				prefs[settings.reward] ?: "Choose a family activity",
				prefs[settings.goal] ?: 50,
				prefs[settings.redeemed] ?: 0,
				prefs[settings.reduceMotion] ?: false,
				prefs[settings.spokenInstructions] ?: true,
				prefs[settings.soundEffects] ?: true,
				prefs[settings.celebrations] ?: true,
				prefs[settings.reminderRepeats] ?: 0,
				prefs[settings.quietStart] ?: 20,
				prefs[settings.quietEnd] ?: 7,
				prefs[settings.gardenFilms] ?: true,
				prefs[settings.language]?.takeIf { it in appLanguages } ?: "en",
				prefs[settings.language] in appLanguages,
				prefs[settings.introSeen] ?: false,
				prefs[settings.rewardSetupDone] ?: false,
				settings.bonus(prefs, "weekly", 100),
				settings.bonus(prefs, "monthly", 300),
				settings.journey(prefs),
				"lavender",
				prefs[intPreferencesKey("growingGoal")]?.takeIf { it in setOf(3, 5, 7) } ?: 3,
				prefs[booleanPreferencesKey("pipHatched")] ?: false,
				(prefs[settings.shopSpent] ?: 0).coerceAtLeast(0),
				PipMarket.owned(prefs[settings.ownedItems] ?: emptySet()),
				PipMarket.equipped(prefs[settings.equippedItems] ?: PipMarket.starterOutfit, PipMarket.owned(prefs[settings.ownedItems] ?: emptySet())),
				prefs[settings.shopEnabled] ?: true,
				prefs[booleanPreferencesKey("notificationsEnabled")] ?: true,
				prefs[booleanPreferencesKey("furnitureMigrated015")] ?: false,
			)
		)
	}
}
