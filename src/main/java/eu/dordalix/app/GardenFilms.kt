/*
 * Shows Pip video clips in dialogs: a row of break buttons, the film moments that follow a
 * completed task, and the introduction. TaskRewardMoment picks one stage per reward (streak,
 * pending approval, parent confirmation, journey story, or a reward film or celebration). Flags
 * saved per reward id move the child from one stage to the next. FilmPlayer hosts every clip in a
 * full-width dialog and keeps the VideoView, MediaPlayer and status flags in remembered state. It
 * hands these to FilmPlayerContent, while its own effects handle app stop, a preparation timeout
 * and volume.
 */
package eu.dordalix.app

import android.animation.ValueAnimator
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Other code picks films by position (1 dance, 2 flower, 3 stretch, 4 pause, 5 butterfly), so
 * reordering this list changes which clips those callers show.
 */
val gardenFilmLibrary = listOf(
    GardenFilm("Hello from Pip", R.raw.pip_welcome, R.drawable.film_welcome),
    GardenFilm("Happy dance", R.raw.pip_dance, R.drawable.film_dance),
    GardenFilm("A flower grows", R.raw.pip_flower, R.drawable.film_flower),
    GardenFilm("A little stretch", R.raw.pip_stretch, R.drawable.film_stretch),
    GardenFilm("A peaceful pause", R.raw.pip_pause, R.drawable.film_pause),
    GardenFilm("Butterfly hello", R.raw.pip_butterfly, R.drawable.film_butterfly)
)

@Composable
fun GardenFilms(profile: Profile, stopSpeech: () -> Unit) {
    val strings = LocalStrings.current
    var selected by remember { mutableStateOf<GardenFilm?>(null) }
    var quiet by remember { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only the stretch and pause entries are offered; pressing pause opens the quiet chooser
        // instead of a film.
        listOf(gardenFilmLibrary[3], gardenFilmLibrary[4]).forEach { film ->
            TextButton(
                onClick = {
                    stopSpeech()
                    if (film.resource == R.raw.pip_pause) quiet = true else selected = film
                },
                modifier = Modifier.weight(1f)
            ) {
                // The label is chosen by resource, so any film other than the stretch clip would
                // read "Quiet break".
                Text(if (film.resource == R.raw.pip_stretch) strings("Stretch break") else strings("Quiet break"))
            }
        }
    }

    // Dismissing clears selected, which removes the player on the next recomposition.
    selected?.let { FilmPlayer(it, profile) { selected = null } }
    if (quiet) QuietMomentChooser(profile) { quiet = false }
}

/**
 * Finishing the evening routine always gives the night story; other rewards draw from three clips
 * (routine done) or two (single task).
 */
fun rewardFilm(reward: CompletionReward): GardenFilm {
    if (reward.routineComplete && reward.routineId == "evening") return PipStories.night
    val choices = if (reward.routineComplete) {
        listOf(gardenFilmLibrary[2], gardenFilmLibrary[5], PipStories.rainbow)
    } else {
        listOf(gardenFilmLibrary[1], PipStories.diamond)
    }
    // floorMod keeps the index non-negative for negative hashes, and the same reward id always
    // yields the same film; for example, hash -7 with three choices gives index 2,
    // PipStories.rainbow.
    return choices[Math.floorMod(reward.id.hashCode(), choices.size)]
}

@Composable
fun TaskRewardMoment(
    reward: CompletionReward,
    profile: Profile,
    actions: ChildActions
) {
    val strings = LocalStrings.current
    // Keyed by reward.id and saved, so a new reward starts fresh while a configuration change
    // keeps the child's progress.
    var confirmationSeen by rememberSaveable(reward.id) { mutableStateOf(false) }
    var streakSeen by rememberSaveable(reward.id) { mutableStateOf(false) }
    if (reward.streakDays > 0 && !streakSeen) {
        LaunchedEffect(reward.id) {
            actions.onStopSpeech()
            if (profile.soundEffects) actions.onSound(RewardSound.HELLO)
        }
        StreakCelebration(
            reward = reward,
            profile = profile,
            next = {
                if (reward.dayOnly) {
                    // A reward marked dayOnly ends right after the streak screen.
                    actions.onDismissReward()
                } else {
                    // Setting confirmationSeen as well skips the confirmation clip, so
                    // recomposition moves on to the journey or final branch.
                    streakSeen = true
                    confirmationSeen = true
                }
            },
            dismiss = actions.onDismissReward
        )
    } else if (reward.pendingApproval) {
        // Tasks awaiting approval take precedence over every branch below.
        PendingTaskMoment(reward, profile, actions)
    } else if (reward.parentConfirmed && reward.showMoment && profile.gardenFilms && !confirmationSeen) {
        LaunchedEffect(reward.id) { actions.onStopSpeech() }
        // Autoplay needs reduced motion off, an age under 13 and system animations enabled.
        // Dismissing sets confirmationSeen, and recomposition then falls through to a later
        // branch; the last branch shows RewardCelebration because parentConfirmed is true.
        FilmPlayer(
            film = PipAdventureClips.confirmation(reward.id),
            profile = profile,
            autoPlay = !profile.reduceMotion && profile.age < 13 && ValueAnimator.areAnimatorsEnabled(),
            rewardMoment = true,
            caption = strings("Confirmed. +{0} gems!", reward.gems),
            dismiss = { confirmationSeen = true }
        )
    } else if (profile.journey.initialized) {
        var story by rememberSaveable(reward.id) { mutableStateOf(false) }
        if (story) {
            // journeyMilestone counts from 1, and the clamp keeps the index valid: milestone 0
            // gives index 0, and any milestone past the list gives the last film.
            val index = (reward.journeyMilestone - 1).coerceIn(0, journeyFilms.lastIndex)
            FilmPlayer(
                film = journeyFilms[index],
                profile = profile,
                showBreakNote = false,
                caption = strings("Today's adventure is complete"),
                dismiss = actions.onDismissReward
            )
        } else {
            // The story button is offered only when a journey step was earned and films are
            // enabled; pressing it also stops speech and records a break.
            RewardCelebration(
                reward = reward,
                profile = profile,
                actions = actions,
                viewStory = if (reward.journeyEarned && profile.gardenFilms) {{ story = true; actions.onStopSpeech(); actions.onBreak() }} else null
            )
        }
    } else {
        var continued by rememberSaveable(reward.id) { mutableStateOf(false) }
        // The film is skipped when the reward has no moment, films are off, the child already
        // continued, or a parent confirmed it.
        if (!reward.showMoment || !profile.gardenFilms || continued || reward.parentConfirmed) {
            RewardCelebration(reward, profile, actions)
        } else {
            LaunchedEffect(reward.id) { actions.onStopSpeech() }
            FilmPlayer(
                film = rewardFilm(reward),
                profile = profile,
                autoPlay = !profile.reduceMotion && profile.age < 13 && ValueAnimator.areAnimatorsEnabled(),
                rewardMoment = true,
                caption = if (reward.routineComplete) {
                    strings("Routine finished! Your garden celebrates with you.")
                } else {
                    strings("{0} — one little step done!", reward.taskTitle)
                },
                dismiss = { continued = true }
            )
        }
    }
}

@Composable
fun PendingTaskMoment(reward: CompletionReward, profile: Profile, actions: ChildActions) {
    val strings = LocalStrings.current
    var video by rememberSaveable(reward.id) { mutableStateOf(false) }
    // Turning films off while the clip is open falls back to the celebration.
    if (video && profile.gardenFilms) {
        FilmPlayer(
            film = PipTaskMoments.checkIn(reward),
            profile = profile,
            showBreakNote = false,
            caption = strings("{0} diamonds waiting for parent approval", reward.gems),
            finishOnEnd = true,
            closeText = strings("Back to my tasks"),
            onBackground = { video = false },
            dismiss = actions.onDismissReward
        )
    } else {
        RewardCelebration(
            reward = reward,
            profile = profile,
            actions = actions,
            afterOpen = if (profile.gardenFilms) {{ actions.onStopSpeech(); video = true }} else null
        )
    }
}

@Composable
fun PipIntroduction(profile: Profile, dismiss: () -> Unit) {
    val strings = LocalStrings.current
    // Uses the default autoPlay of true, unlike PipOpeningVideo.
    FilmPlayer(
        film = GardenFilm("Meet Pip", R.raw.pip_intro, R.drawable.film_intro),
        profile = profile,
        introduction = true,
        caption = strings("One little step, together."),
        dismiss = dismiss
    )
}

@Composable
fun PipOpeningVideo(profile: Profile, dismiss: () -> Unit) {
    val strings = LocalStrings.current
    FilmPlayer(
        GardenFilm("Meet Pip", R.raw.pip_intro, R.drawable.film_intro),
        profile,
        autoPlay = !profile.reduceMotion && ValueAnimator.areAnimatorsEnabled(),
        introduction = true,
        caption = strings("One little step, together."),
        dismiss = dismiss
    )
}

@Composable
fun FilmPlayer(
    film: GardenFilm,
    profile: Profile,
    autoPlay: Boolean = true,
    rewardMoment: Boolean = false,
    introduction: Boolean = false,
    caption: String? = null,
    showBreakNote: Boolean = true,
    finishOnEnd: Boolean = rewardMoment || introduction,
    closeText: String? = null,
    onBackground: (() -> Unit)? = null,
    dismiss: () -> Unit
) {
    val strings = LocalStrings.current
    val view = remember { mutableStateOf<VideoView?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // requested arms the preparation timeout below and starts out true for autoplayed clips.
    val requested = remember { mutableStateOf(autoPlay) }
    val prepared = remember { mutableStateOf(false) }
    // playing starts equal to autoPlay, so the prepared listener starts an autoplayed clip.
    val playing = remember { mutableStateOf(autoPlay) }
    val ended = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    // Cleared when the app stops, so the volume effect no longer touches the player.
    val active = remember { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Passed down as state so content callbacks always call the newest dismiss lambda.
    val latestDismiss = rememberUpdatedState(dismiss)
    // Without onBackground, stopping the app closes the film the same way the close button does.
    val backgroundDismiss = onBackground ?: dismiss
    val currentBackgroundDismiss by rememberUpdatedState(backgroundDismiss)
    // Keyed on lifecycle, so the observer is moved if the lifecycle owner changes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                active.value = false
                view.value?.stopPlayback()
                // Read through rememberUpdatedState, so the observer never calls an outdated
                // callback.
                currentBackgroundDismiss()
            }
        }
        lifecycle.addObserver(observer)
        // Leaving composition stops the view and drops the player.
        FilmPlayerDisposeEffect(lifecycle, observer, active, view, player)
    }
    // Keying on prepared cancels the pending timeout as soon as preparation succeeds. Keying on
    // requested starts the timer only once playback is asked for.
    LaunchedEffect(requested.value, prepared.value) {
        // Give up when the video has not prepared within ten seconds.
        if (requested.value && !prepared.value) {
            delay(10_000)
            // Checked again after the wait, so a clip that prepared just before the deadline is
            // not flagged.
            if (!prepared.value) {
                // Sets the error flag and stops the view, so a clip that fails to prepare is not
                // left playing.
                error.value = true
                playing.value = false
                view.value?.stopPlayback()
            }
        }
    }
    // player is set in the same callback that sets prepared, so this runs again once the player
    // exists. Volume is 0.35 when audible and 0 when muted by the child or by the profile.
    LaunchedEffect(muted.value, profile.soundEffects, player.value) {
        player.value?.let {
            // Volume is left alone until the clip is prepared, still active and free of errors.
            if (prepared.value && active.value && !error.value) {
                val volume = if (muted.value || !profile.soundEffects) 0f else 0.35f
                it.setVolume(volume, volume)
            }
        }
    }
    // Tapping outside or pressing back uses dismiss, not the background callback.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The platform default width is turned off, so the surface fills the width apart from 16
        // dp padding.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = Paper
        ) {
            // Arguments are positional, so their order must match FilmPlayerContent's parameters;
            // the close label defaults to "Skip introduction".
            FilmPlayerContent(
                strings, film, caption, dismiss, profile, finishOnEnd, latestDismiss, rewardMoment, introduction,
                showBreakNote, closeText ?: strings("Skip introduction"), requested, error, view, active, player,
                prepared, muted, playing, ended
            ).Content()
        }
    }
}
