/*
 * Shows a heading, one full-width chip per appLanguages entry and a confirm button. Chip clicks
 * only change a local selection, and the chosen tag reaches the caller only through save when the
 * button is pressed. While busy is true, every chip and the button are disabled.
 */
package eu.dordalix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Language chooser listing every app language as a chip. The confirm button is labelled in the
 * selected language and falls back to English for languages without a label.
 */
@Composable
fun LanguagePicker(current: String, busy: Boolean, save: (String) -> Unit) {
    val l = LocalStrings.current
    // Keyed on current, so a new current from the caller resets the pending pick: with "de"
    // picked, current changing to "it" makes selected "it".
    var selected by rememberSaveable(current) { mutableStateOf(current) }
    // Uses l, not the pending selection, so only the button label follows chip clicks.
    Text(l("Choose your language"), style = MaterialTheme.typography.headlineSmall)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // If current matches no tag, no chip is highlighted, yet save still receives it.
        appLanguages.forEach { (tag, label) ->
            FilterChip(
                selected = selected == tag,
                onClick = { selected = tag },
                label = { Text(label) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !busy,
            )
        }
        Button(onClick = { save(selected) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            // Tags match exactly, so "es" without a region shows "Continue".
            Text(
                when (selected) {
                    "ru" -> "Продолжить"
                    "de" -> "Weiter"
                    "es-ES" -> "Continuar"
                    "it" -> "Continua"
                    else -> "Continue"
                },
            )
        }
    }
}
