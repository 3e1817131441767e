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

@Composable
fun QuietMomentChooser(profile: Profile, dismiss: () -> Unit) {
    val l = LocalStrings.current
    // Remembered, so the clip is picked once when the screen enters composition and stays the same
    // through recompositions, even after the hour changes.
    val film = remember { PipTaskMoments.quiet(LocalTime.now().hour) }
    FilmPlayer(film, profile, subtitle = l("A quiet break with Pip"), reviewMode = true, dismiss = dismiss)
}

@Composable
fun ParentFilmReview(profile: Profile) {
    val l = LocalStrings.current
    var selected by remember { mutableStateOf<GardenFilm?>(null) }
    Text(l("Preview Pip's films"), style = MaterialTheme.typography.headlineSmall)
    Text(l("Preview each clip before your child watches. Clips use their original sound; check for unwanted voices. No diamonds are earned or spent here."))
    // The intro clip comes first, then the garden library, stories, adventure and support clips,
    // so a parent can preview each one.
    val clips = listOf(GardenFilm("Meet Pip", R.raw.pip_intro, R.drawable.film_intro)) + gardenFilmLibrary + PipStories.all + PipAdventureClips.all + PipSupportClips.all
    clips.forEach { film ->
        OutlinedButton(onClick = { selected = film }, modifier = Modifier.fillMaxWidth()) { Text(l(film.title)) }
    }
    // Previews pass earnsDiamonds = false to match the text above; dismissing clears the
    // selection, which removes the player.
    selected?.let { film -> FilmPlayer(film, profile, earnsDiamonds = false, dismiss = { selected = null }) }
}
