/*
 * Catalogues Pip's garden films as named constants and groups, picks one per world index, and
 * provides two screens that play them through FilmPlayer. QuietMomentChooser plays whatever
 * PipTaskMoments.quiet returns for the current hour, while ParentFilmReview lists clips from
 * several catalogues and opens a player for the tapped one.
 */
package eu.dordalix.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalTime

object PipStories {

    val bridge = GardenFilm("Across the little bridge", R.raw.pip_bridge, R.drawable.film_bridge)
    val home = GardenFilm("Welcome to Pip's house", R.raw.pip_welcome_home, R.drawable.film_welcome_home)

    val diamond = GardenFilm("A sparkling diamond", R.raw.pip_diamond, R.drawable.film_diamond)
    val boat = GardenFilm("The little leaf boat", R.raw.pip_leaf_boat, R.drawable.film_leaf_boat)
    val reading = GardenFilm("Pip's reading spot", R.raw.pip_reading, R.drawable.film_reading)
    val rainbow = GardenFilm("Pip's rainbow ribbon", R.raw.pip_rainbow, R.drawable.film_rainbow)

    val wave = GardenFilm("A wave to the fireflies", R.raw.pip_firefly_wave, R.drawable.film_firefly_wave)
    val garden = GardenFilm("Fireflies in the garden", R.raw.pip_firefly_garden, R.drawable.film_firefly_garden)
    val rest = GardenFilm("Resting with fireflies", R.raw.pip_firefly_rest, R.drawable.film_firefly_rest)
    val stars = GardenFilm("A lantern under the stars", R.raw.pip_lantern_stars, R.drawable.film_lantern_stars)
    val night = GardenFilm("Goodnight lantern", R.raw.pip_goodnight, R.drawable.film_goodnight)
    val together = GardenFilm("A little help together", R.raw.pip_together, R.drawable.film_together)

    /**
     * Holds the twelve films in declaration order, and ParentFilmReview lists them after
     * gardenFilmLibrary.
     */
    val all = listOf(bridge, home, diamond, boat, reading, rainbow, wave, garden, rest, stars, night, together)

    /**
     * Reading gardenFilmLibrary[4] needs that library to hold at least five films when this object
     * is first initialised.
     */
    val quiet = listOf(
        gardenFilmLibrary[4],
        reading,
        wave,
        garden,
        rest,
        stars,
        night,
    )

    /**
     * World indexes outside 0 to 2 are clamped, so -1 gives bridge and 5 gives rainbow.
     */
    fun celebration(world: Int) = listOf(bridge, boat, rainbow)[world.coerceIn(0, 2)]
    /**
     * Clamped the same way, so world 1 gives boat and any world above 2 gives together.
     */
    fun chapter(world: Int) = listOf(home, boat, together)[world.coerceIn(0, 2)]
}

@Composable
fun QuietMomentChooser(profile: Profile, dismiss: () -> Unit) {
    val l = LocalStrings.current
    // Remembered, so the hour is read once on first composition and the film stays fixed while
    // this screen stays in composition.
    val film = remember { PipTaskMoments.quiet(LocalTime.now().hour) }
    FilmPlayer(film, profile, caption = l("A quiet break with Pip"), showBreakNote = true, dismiss = dismiss)
}

@Composable
fun ParentFilmReview(profile: Profile) {
    val l = LocalStrings.current
    // Null means no film is open, so no player is composed.
    var selected by remember { mutableStateOf<GardenFilm?>(null) }
    Text(l("Preview Pip's films"), style = MaterialTheme.typography.headlineSmall)
    Text(l("Preview each clip before your child watches. Clips use their original sound; check for unwanted voices. No diamonds are earned or spent here."))
    // Rebuilt on each recomposition, in the order intro clip, gardenFilmLibrary, PipStories.all,
    // adventure clips and support clips.
    val clips = listOf(GardenFilm("Meet Pip", R.raw.pip_intro, R.drawable.film_intro)) + gardenFilmLibrary + PipStories.all + PipAdventureClips.all + PipSupportClips.all
    clips.forEach { film ->
        OutlinedButton(onClick = { selected = film }, modifier = Modifier.fillMaxWidth()) { Text(l(film.title)) }
    }
    // Previews pass rewardMoment = false to match the text above; dismissing clears the
    // selection, which removes the player.
    selected?.let { film -> FilmPlayer(film, profile, rewardMoment = false, dismiss = { selected = null }) }
}
