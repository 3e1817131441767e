/*
 * Draws one chapter of a seven-day story journey as a scrolling column: a 200dp backdrop picture,
 * a title block, then seven rows that each pair a round step button with a film label. Each row's
 * day number comes from the chapter and row index and is compared with the completed count to mark
 * it earned, next or locked. Rows alternate sides, and a curved trail drawn under each row reaches
 * down into the next row to join the stones. Taps go back to the caller through the selected
 * callback.
 */
package eu.dordalix.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds everything one chapter needs in immutable fields; only invoke() renders, and the private
 * composables below get their values passed in rather than reading the fields themselves.
 */
internal class PipJourneyChapterContent(
    private val chapter: Int,
    private val hour: Int,
    private val position: Animatable<Float, AnimationVector1D>,
    private val strings: AppStrings,
    private val step: Int,
    private val titles: List<String>,
    private val journey: JourneyProgress,
    private val completed: Int,
    private val selected: (Int) -> Unit
) {
    @Composable
    fun invoke() {
        Column{
            // The backdrop needs BoxWithConstraints so ChapterBackdrop can read maxWidth when it
            // places Pip.
            BoxWithConstraints(Modifier.fillMaxWidth().height(200.dp)) { ChapterBackdrop(chapter, hour, position, strings, step) }; Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(strings(titles[chapter]), style = MaterialTheme.typography.headlineSmall)
                Text(strings("Seven growing days, at your own pace."), color = Forest)
                // When the chapter is not yet open the same rows still show, with this note
                // marking them as a preview.
                if (!JourneyRules.chapterOpen(journey, chapter)) Text(strings("A preview of the next part of your story."), style = MaterialTheme.typography.bodySmall)
            }; for (index in 0..6) {
                // Days are 1-based across the whole journey; with chapterSize 7, chapter 1 row 2
                // is day 1*7+2+1 = 10. With completed = 9, days 1–9 are earned, day 10 is next and
                // later days are locked, so earned and next never hold together.
                val day = chapter * JourneyRules.chapterSize + index + 1; val earned = day <= completed; val next = day == completed + 1; val even = index % 2 == 0
                Box(Modifier.fillMaxWidth().heightIn(min = 150.dp), contentAlignment = Alignment.TopStart) {
                    Canvas(Modifier.matchParentSize()) {
                        // The stone centre sits at 23% of the width on even rows and 77% on odd
                        // ones, and the trail runs to the mirrored x; the last row (index 6) draws
                        // no trail because no stone follows it.
                        val x = size.width * if (even) .23f else .77f; val other = size.width - x; if (index < 6) {
                            val trail = Path().apply {
                                // The curve ends at 1.38 of the row height, so it runs past this
                                // box into the next row and lands on the next stone's side.
                                moveTo(x, size.height * .38f); cubicTo(x, size.height, other, size.height * .7f, other, size.height * 1.38f)
                            }; drawPath(trail, Color.White, style = Stroke(12.dp.toPx())); drawPath(trail, if (earned) Color(0xFF8ABD98) else Color(0xFFD6D2DF), style = Stroke(3.dp.toPx()))
                        }
                    }; Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Putting Stone first on even rows and Label first on odd rows keeps the
                        // button on the side where the trail starts.
                        if (even) {
                            Stone(
                                earned,
                                next,
                                day,
                                strings,
                                journey,
                                selected
                            ); Label(strings, day, earned)
                        } else {
                            Label(
                                strings,
                                day,
                                earned
                            ); Stone(earned, next, day, strings, journey, selected)
                        }
                    }
                }
            }
        }
    }


    /**
     * Takes weight 1 against the label's 1.25, so the button column gets about 44% of the row. The
     * button is clickable whatever its state, and locked steps report their day to selected as
     * well.
     */
    @Composable private fun RowScope.Stone(
        earned: Boolean,
        next: Boolean,
        milestone: Int,
        strings: AppStrings,
        journey: JourneyProgress,
        selected: (Int) -> Unit
    ) =
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            FilledTonalButton(
                { selected(milestone) },
                modifier = Modifier.size(76.dp).testTag("journey-node-$milestone").semantics {
                    // The spoken state follows the same earned, then next, then locked order used
                    // for the colours below.
                    val state = strings(
                        when {
                            earned -> "Completed"; next -> "Next"; else -> "Locked"
                        }
                    ); contentDescription = strings(
                    "Story step {0}: {1}",
                    milestone,
                    state
                )
                },
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    if (earned) Gold else if (next) Purple else Color(0xFFE6E1EB),
                    if (next) Color.White else Ink
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // Only the next step shows Pip inside the button; the others show a check or a
                // lock.
                if (next) Pip(Modifier.size(58.dp))
                else AppGlyph(
                    if (earned) Glyph.Check else Glyph.Lock, Forest, Modifier.size(32.dp)
                )
            }; if (next) Text(
                strings(
                    if (JourneyRules.doneToday(
                            journey,
                            journey.goalDay
                        )
                    ) "Another little step tomorrow" else "Your next story step"
                ), Modifier.padding(top = 8.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium
            )
        }

    /**
     * milestone is 1-based, so journeyFilms must hold at least as many entries as the highest day
     * shown.
     */
    @Composable private fun RowScope.Label(strings: AppStrings, milestone: Int, earned: Boolean) =
        Column(
            Modifier.weight(1.25f).background(
                Color.White.copy(alpha = .85f),
                RoundedCornerShape(18.dp)
            ).padding(14.dp)
        ) {
            Text(
                strings(journeyFilms[milestone - 1].title),
                style = MaterialTheme.typography.titleSmall
            ); Text(
                strings(if (earned) "Yours to keep" else "A little discovery ahead"),
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
}

/**
 * The chapter's picture with a step label, and Pip walking from the left edge at step 0 to the
 * right edge at step 7. The home garden switches to its night picture in the evening hours.
 */
@Composable
private fun BoxWithConstraintsScope.ChapterBackdrop(
    chapter: Int,
    hour: Int,
    position: Animatable<Float, AnimationVector1D>,
    strings: AppStrings,
    step: Int
) {
    Image(
        painterResource(
            when (chapter) {
                // Only the first chapter changes with the hour; chapter 1 is the meadow, and every
                // chapter after it uses the forest.
                0 -> if (AdventureRules.night(hour)) R.drawable.garden_night else R.drawable.pip_garden
                1 -> R.drawable.world_meadow
                else -> R.drawable.world_forest
            }
        ),
        null,
        Modifier.matchParentSize(),
        contentScale = ContentScale.Crop
    )
    // The label shows the integer step, while Pip below follows the animated position, so the text
    // can change before Pip has finished moving.
    Text(
        strings("Chapter {0} · {1} of 7", chapter + 1, step),
        Modifier.align(Alignment.TopStart).padding(12.dp).background(Color.White.copy(alpha = .85f), RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = Forest,
        style = MaterialTheme.typography.labelLarge
    )
    // Pip slides across the width minus its own 72dp; with maxWidth 360dp, chapterSize 7 and
    // position 3.5 the offset is 288dp × 0.5 = 144dp. Reading position.value here recomposes the
    // backdrop on each animation frame.
    Pip(
        Modifier.align(Alignment.BottomStart).padding(bottom = 12.dp)
            .offset(x = (maxWidth - 72.dp) * (position.value / JourneyRules.chapterSize))
            .size(72.dp)
    )
}
