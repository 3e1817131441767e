/*
 * Looks up translations for English source text in a chosen language, falls back to the source
 * text, and fills {n} placeholders from the arguments.
 */
package eu.dordalix.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** Per-language string lookup with {n} placeholder formatting. */
class AppStrings(context: Context? = null, val language: String = "en") {
    private val resources: Resources? = context?.let {
        val localized = Configuration(it.resources.configuration)
        localized.setLocale(Locale.forLanguageTag(language))
        it.createConfigurationContext(localized).resources
    }

    operator fun invoke(source: String, vararg args: Any?): String {
        // The English source comes back unchanged when there is no context or the text has no key.
        val raw = stringKeys[source]?.let { id -> resources?.getString(id) ?: source } ?: source
        // A placeholder whose argument is missing or null stays literal, so "Step {0} of {1}" with
        // the single argument 3 gives "Step 3 of {1}".
        return Regex("""\{(\d+)}""").replace(raw) { args.getOrNull(it.groupValues[1].toInt())?.toString() ?: it.value }
    }
}

/** BCP-47 tags that shipped translations can honor as one application language. */
val appLanguages = linkedMapOf("en" to "English", "es-ES" to "Español (España)", "ru" to "Русский", "de" to "Deutsch", "it" to "Italiano")
val LocalStrings = staticCompositionLocalOf { AppStrings() }

/**
 * Only the language subtag counts: every Spanish region maps to es-ES, and unlisted languages map
 * to English.
 */
fun suggestedLanguage(locale: Locale = Locale.getDefault()): String = when (locale.language) {
    "de" -> "de"; "es" -> "es-ES"; "it" -> "it"; "ru" -> "ru"; else -> "en"
}
