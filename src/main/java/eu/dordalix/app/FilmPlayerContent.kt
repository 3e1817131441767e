/*
 * Shows a scrollable film screen in Compose that displays a poster until playback is requested,
 * then swaps in a VideoView. The VideoView's prepared, completion and error listeners write into
 * MutableState holders owned by the caller. The play button's callback and those listeners
 * coordinate only through these holders: requested, playing, ended, prepared and error together
 * decide what is drawn and whether start, pause or seekTo is called. FilmPlayerDisposeEffect tears
 * playback down when the effect leaves composition, and small label composables choose button text
 * from the profile and the current state.
 */
package eu.dordalix.app

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Holds no state of its own; every flag is a caller-owned MutableState, so values outlive
 * recompositions of Content and are shared with the dispose effect.
 */
internal class FilmPlayerContent(
    private val strings: AppStrings,
    private val film: GardenFilm,
    private val caption: String?,
    private val dismiss: () -> Unit,
    private val profile: Profile,
    private val finishOnEnd: Boolean,
    private val latestDismiss: State<() -> Unit>,
    private val rewardMoment: Boolean,
    private val introduction: Boolean,
    private val showBreakNote: Boolean,
    private val closeText: String,
    private val requested: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val view: MutableState<VideoView?>,
    private val active: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>,
    private val prepared: MutableState<Boolean>,
    private val muted: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val ended: MutableState<Boolean>
) {
    @Composable
    fun Content() {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(strings(film.title), style = MaterialTheme.typography.headlineSmall)
                caption?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                TextButton(onClick = dismiss) {
                    FilmPlayerCloseLabel(closeText, introduction, strings, rewardMoment)
                }
                // The video exists only after the first play tap and while no error is set; an
                // error removes the AndroidView and brings the poster back.
                if (requested.value && !error.value) {
                    AndroidView(
                        factory = { context ->
                            VideoView(context).also { video ->
                                view.value = video
                                video.setOnPreparedListener { mediaPlayer ->
                                    if (active.value && !error.value) {
                                        player.value = mediaPlayer
                                        prepared.value = true
                                        mediaPlayer.isLooping = false
                                        // The volume is 0 if the user muted or the profile
                                        // disables sound effects, and 0.35 on both channels
                                        // otherwise.
                                        val volume = if (muted.value || !profile.soundEffects) 0f else 0.35f
                                        mediaPlayer.setVolume(volume, volume)
                                        // playing is already true from the first tap, so playback
                                        // begins as soon as preparation finishes; if the user
                                        // paused before that, the clip stays unstarted.
                                        if (playing.value) video.start()
                                    }
                                }
                                video.setOnCompletionListener {
                                    playing.value = false
                                    ended.value = true
                                    // latestDismiss is read when the clip completes, so the newest
                                    // dismiss lambda runs rather than one captured when the
                                    // factory ran.
                                    if (finishOnEnd && active.value) latestDismiss.value.invoke()
                                }
                                video.setOnErrorListener { _, _, _ ->
                                    error.value = true
                                    playing.value = false
                                    // Returning true marks the error as handled, so VideoView
                                    // neither shows its own error dialog nor calls the completion
                                    // listener.
                                    true
                                }
                                video.setVideoURI(
                                    Uri.parse("android.resource://${context.packageName}/${film.resource}")
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(film.aspectRatio),
                    )
                } else {
                    Image(
                        painter = painterResource(film.poster),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(film.aspectRatio)
                    )
                }
                if (error.value) {
                    // Reward moments reassure the user about their gems; other contexts point them
                    // back to their task.
                    Text(
                        if (rewardMoment)
                            strings("Your gems are safe. Skip to your chest whenever you're ready.")
                        else
                            strings("This clip couldn't play on this device. You can close it and return to your task.")
                    )
                } else {
                // Remembered once, so the lambda reads state at tap time. First tap: sets
                // requested, and the view appears and starts when prepared. Tap while playing:
                // pauses. Tap after the end: seeks to 0, clears ended, and starts at once if
                // prepared, otherwise the prepared listener starts it.
                val onPlay = remember {
                    {
                        if (!requested.value) {
                            requested.value = true
                            playing.value = true
                        } else if (playing.value) {
                            view.value?.pause()
                            playing.value = false
                        } else {
                            if (ended.value) view.value?.seekTo(0)
                            ended.value = false
                            playing.value = true
                            if (prepared.value) view.value?.start()
                        }
                    }
                }
                // Starts the clip on the first tap and toggles pause/replay on
                // later taps.
                Button(onPlay, modifier = Modifier.fillMaxWidth()) {
                    FilmPlayerPlayLabel(strings, playing, ended)
                }
                }
                // Flips only the flag that drives the label; the toggle is disabled when the
                // profile forbids sound or playback failed.
                val onToggleMute: () -> Unit = remember {
                    { muted.value = !muted.value }
                }
                TextButton(
                    onClick = onToggleMute,
                    enabled = profile.soundEffects && !error.value
                ) {
                    FilmPlayerSoundLabel(profile, strings, muted)
                }
                // Hidden during introductions; when both rewardMoment and showBreakNote are set,
                // the reward note wins.
                if (!introduction && (rewardMoment || showBreakNote)) {
                    Text(
                        if (rewardMoment) strings("Your diamonds are already saved. Watching is optional.")
                        else strings("Breaks are always available. You don't need to earn them."),
                        style = MaterialTheme.typography.bodySmall,
                        color = Muted
                    )
                }
            }
    }
}

class FilmPlayerDisposeEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val active: MutableState<Boolean>,
    private val view: MutableState<VideoView?>,
    private val player: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared first so any listener firing during teardown sees an inactive player.
        active.value = false
        lifecycle.removeObserver(observer)
        // Reached through view because the factory stored it there; it is null if playback was
        // never requested.
        view.value?.stopPlayback()
        // Drops the reference taken in the prepared listener so the MediaPlayer is no longer held
        // after disposal.
        player.value = null
    }
}

// Label of the close button; introductions show the caller's close text.
@Composable
private fun FilmPlayerCloseLabel(
    closeText: String,
    introduction: Boolean,
    strings: AppStrings,
    rewardMoment: Boolean
) {
    if (introduction) {
        Text(closeText)
    } else {
        Text(strings("Back to task"))
    }
    // The back glyph appears only for reward moments outside introductions, spaced 8 dp from the
    // text.
    if (rewardMoment && !introduction) {
        Spacer(Modifier.width(8.dp))
        Icon(
            painter = painterResource(R.drawable.ic_back_to_task_glyph),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(18.dp)
        )
    }
}

@Composable
private fun FilmPlayerPlayLabel(
    strings: AppStrings,
    playing: MutableState<Boolean>,
    ended: MutableState<Boolean>
) {
    // Not playing and ended shows "Play again", not playing and not ended shows "Play film", and
    // playing shows "Pause".
    Text(
        if (!playing.value) {
            if (ended.value) strings("Play again") else strings("Play film")
        } else strings("Pause"),
        softWrap = true
    )
}

@Composable
private fun FilmPlayerSoundLabel(
    profile: Profile,
    strings: AppStrings,
    muted: MutableState<Boolean>
) {
    // The parent setting takes precedence: with sound effects off, the muted flag is ignored.
    Text(
        if (!profile.soundEffects) strings("Sound off in parent settings")
        else if (muted.value) strings("Sound off") else strings("Sound on"),
        softWrap = true
    )
}
