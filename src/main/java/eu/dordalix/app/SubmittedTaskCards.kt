/*
 * Shows a heading and then one card per submitted progress entry, in list order, telling the user
 * whether each checked-in step awaits parent approval or has been approved. An entry counts as
 * pending only when its status is exactly "pending"; any other status gets the approved look and
 * text. All user-facing text goes through the strings lookup from LocalStrings, with the gem count
 * filling the {0} placeholder.
 */
package eu.dordalix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SubmittedTaskCards(items: List<Progress>, today: String) {
    // An empty list emits nothing, not even the heading, so the whole section disappears.
    if (items.isEmpty()) return
    val l = LocalStrings.current
    Column(
        Modifier.fillMaxWidth().testTag("submitted-tasks"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(l("Your checked-in steps"), style = MaterialTheme.typography.titleMedium)
        items.forEach { progress ->
            val pending = progress.status == "pending"
            // The test tag joins day and taskId, so day "d1" with taskId "t7" gives
            // "submitted-d1-t7"; two entries sharing both values get the same tag.
            Surface(
                Modifier.fillMaxWidth().testTag("submitted-${progress.day}-${progress.taskId}"),
                RoundedCornerShape(18.dp),
                if (pending) Color(0xFFF0EDF3) else Mint,
            ) {
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon, its colour and the text colours below all switch on the same
                    // pending flag, so a card is styled wholly one way.
                    AppGlyph(
                        if (pending) Glyph.Lock else Glyph.Check,
                        if (pending) Muted else Forest,
                        Modifier.size(26.dp)
                    )
                    // weight(1f) gives the text column the row width left over after the 26dp icon
                    // and the 12dp gap.
                    Column(Modifier.weight(1f)) {
                        Text(
                            progress.title,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = Ink,
                        )
                        Text(
                            l(if (pending) "Waiting for parent approval" else "Approved by your parent"),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (pending) Muted else Forest,
                        )
                        // The day is compared with today as plain strings, so both must use the
                        // same format for same-day entries to hide their date.
                        if (progress.day != today) {
                            Text(
                                progress.day,
                                style = MaterialTheme.typography.bodySmall,
                                color = Muted,
                            )
                        }
                        // The gem count fills {0} in whichever message the pending flag selects.
                        Text(
                            l(if (pending) "{0} pending diamonds" else "Completed · +{0} gems", progress.gems),
                            style = MaterialTheme.typography.labelMedium,
                            color = if (pending) Muted else Forest,
                        )
                    }
                }
            }
        }
    }
}
