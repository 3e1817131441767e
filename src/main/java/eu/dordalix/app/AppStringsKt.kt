@file:JvmName("AppStringsKt")

package eu.dordalix.app

import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** BCP-47 tags that shipped translations can honor as one application language. */
val appLanguages = linkedMapOf("en" to "English", "es-ES" to "Español (España)", "ru" to "Русский", "de" to "Deutsch", "it" to "Italiano")
/**
 * The default has no context, so it returns source text untranslated.
 */
val LocalStrings = staticCompositionLocalOf<AppStrings> { AppStrings() }

/**
 * Any Spanish locale maps to es-ES; unsupported languages fall back to English.
 */
fun suggestedLanguage(locale: Locale = Locale.getDefault()): String = when (locale.language) {
    "de" -> "de"; "es" -> "es-ES"; "it" -> "it"; "ru" -> "ru"; else -> "en"
}
