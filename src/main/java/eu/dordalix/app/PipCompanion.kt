package eu.dordalix.app

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Supplies the colour id read by pipPainter's default argument; with no provider above it, the id
 * is "lavender", which pipPainter treats as the stock artwork and returns without tinting.
 */
internal val LocalPipColour = staticCompositionLocalOf { "lavender" }

/**
 * Returns the drawable for resource as-is for lavender, and otherwise returns it first, then swaps
 * in a tinted bitmap from PipPortraits once the background load finishes.
 */
@Composable
internal fun pipPainter(
    resource: Int = R.drawable.pip_wave,
    colourId: String = LocalPipColour.current
): Painter {
    // Resolved before the early return so the stock painter exists on both paths, as the immediate
    // result for lavender and as the placeholder or fallback for other colours.
    val fallback = painterResource(resource)
    // The lavender check below uses the resolved colour's id rather than colourId itself.
    val colour = PipColours.get(colourId)
    // Lavender is the stock artwork, so no tinted portrait is needed.
    if (colour.id == "lavender") return fallback
    // Captured here in composition because the produceState block runs in a coroutine, where
    // LocalContext cannot be read.
    val resources = LocalContext.current.resources
    // The tinted portrait is built off the main thread; the stock drawable shows until it is ready.
    val portrait by produceState<Bitmap?>(null, resource, colour.id) {
        // Dispatchers.Default keeps the bitmap work off the main thread, so composition is not
        // blocked while it runs.
        value = withContext(Dispatchers.Default) {
            PipPortraits.load(resources, resource, colour)
        }
    }
    // remember(image) builds one BitmapPainter per loaded bitmap rather than one per
    // recomposition; while the value is still null, the fallback is returned.
    return portrait?.let { image ->
        remember(image) { BitmapPainter(image.asImageBitmap()) }
    } ?: fallback
}

/**
 * Lays out every PipColours entry as a radio-style card; tapping a card passes its id to select,
 * and a card is highlighted when its id equals selected.
 */
@Composable
internal fun PipColourPicker(selected: String, select: (String) -> Unit) {
    val l = LocalStrings.current
    val textScale = LocalDensity.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Font scale is checked before width. For example, fontScale 1.5 gives 2 columns at any
        // width, fontScale 1.0 at 320dp gives 3, and fontScale 1.0 at 280dp gives 2.
        val columns = when {
            textScale > 2.2f -> 1
            textScale > 1.4f -> 2
            maxWidth >= 300.dp -> 3
            else -> 2
        }
        Column(
            Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // chunked leaves a shorter final row when the colour count is not a multiple of
            // columns; because each card has weight 1f, the cards in that row stretch to fill the
            // full width.
            PipColours.all.chunked(columns).forEach { rowColours ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowColours.forEach { colour ->
                        val isSelected = colour.id == selected
                        // Modifier order matters here: clip comes before background so the fill is
                        // rounded, and padding comes last so it sits inside the tappable, bordered
                        // area. Role.RadioButton combined with the parent's selectableGroup
                        // exposes the cards to accessibility services as one choice group.
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(20.dp))
                                .background(if (isSelected) colour.light else Color.White)
                                .border(
                                    if (isSelected) 2.dp else 1.dp,
                                    if (isSelected) colour.accent else Line,
                                    RoundedCornerShape(20.dp)
                                )
                                .selectable(isSelected, role = Role.RadioButton) { select(colour.id) }
                                .testTag("pip-colour-${colour.id}")
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PipEgg(colour, Modifier.size(width = 44.dp, height = 50.dp))
                            Text(
                                l(colour.label),
                                color = if (isSelected) colour.accent else Ink,
                                style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a fixed preview of Pip with explanatory text and a replay button; the replay button is the
 * only control in this composable that calls back.
 */
@Composable
internal fun CompanionPreferences(
    profile: Profile,
    busy: Boolean,
    save: (String, Int) -> Unit,
    replay: () -> Unit
) {
    val l = LocalStrings.current
    Text(l("Your Pip"), style = MaterialTheme.typography.titleLarge)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Overrides any colour and outfit provided further up, for this preview only, so it always
        // shows plain lavender Pip with no outfit.
        CompositionLocalProvider(
            LocalPipColour provides "lavender",
            LocalPipOutfit provides emptySet()
        ) {
            AnimatedPip(
                modifier = Modifier.size(130.dp),
                reduceMotion = profile.reduceMotion
            )
        }
    }
    Text(
        l("Pip stays lavender, just like in every story."),
        color = Muted
    )
    Text(
        l("Adventure days collect stories. They do not buy family rewards."),
        style = MaterialTheme.typography.bodyMedium
    )
    Text(
        l("Day streak: checked-in daily plans. Room gifts: total approved days, even with gaps."),
        color = Muted,
        style = MaterialTheme.typography.bodySmall
    )
    // Disabled while busy is true, so replay cannot be triggered while another operation is still
    // running.
    OutlinedButton(
        onClick = replay,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().testTag("replay-pip-birth")
    ) { Text(l("Replay Pip's hatching")) }
}
