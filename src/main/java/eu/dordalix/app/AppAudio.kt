/*
 * Plays reward clips through a one-stream SoundPool and reads text through a TextToSpeech engine,
 * which is built on the first speak call and rebuilt after a language change. Engine setup is
 * asynchronous, so speak holds the newest text in pending until the setup callback marks the
 * engine ready. The generation counter invalidates outdated setups and timeouts, and the utterance
 * counter invalidates progress callbacks from stopped speech. Callbacks run through the
 * main-looper handler, and close turns all of them into no-ops.
 */
package eu.dordalix.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Plays short reward sounds through a SoundPool and reads steps aloud with an offline text-to-speech voice.
 * Speech and reward sounds stop each other, so they are never heard together.
 */
class AppAudio(private val context: Context, private val report: (String) -> Unit) {
    private val pool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
    val speaking = MutableStateFlow(false)
    /**
     * loaded holds the ids whose load ended with status 0, and play skips any clip that is not
     * loaded yet; stream remembers the last clip so it can be silenced.
     */
    private val loaded = mutableSetOf<Int>(); private var stream = 0; private var utterance = 0; private var closed = false
    private var language = "en"
    private var strings = AppStrings(context, language)
    private val handler = Handler(Looper.getMainLooper())
    private var engine: TextToSpeech? = null
    private var ready = false
    private var initializing = false
    /**
     * Raising generation makes any older setup callback or timeout return without effect.
     */
    private var generation = 0
    private var pending: String? = null

    init {
        pool.setOnLoadCompleteListener { _, id, status ->
            handler.post { if (!closed && status == 0) loaded += id }
        }
    }
    /**
     * The init block above registers the load listener before these loads start, so no completion
     * can be missed.
     */
    private val sounds = mapOf(
        RewardSound.COMPLETE to pool.load(context, R.raw.step_complete, 1),
        RewardSound.GEMS to pool.load(context, R.raw.gem_open, 1),
        RewardSound.TAP to pool.load(context, R.raw.pip_tap, 1),
        RewardSound.HATCH to pool.load(context, R.raw.pip_hatch, 1),
        RewardSound.HELLO to pool.load(context, R.raw.pip_hello, 1),
        RewardSound.CHECK_IN to pool.load(context, R.raw.pip_check_in, 1),
    )

    /**
     * A new language discards the engine, because its voice was picked for the old locale, and the
     * next speak builds a fresh one; repeating the current tag leaves speech untouched.
     */
    fun setLanguage(tag: String) {
        if (tag == language) return
        stop()
        generation += 1
        engine?.shutdown(); engine = null; ready = false; initializing = false
        language = tag; strings = AppStrings(context, tag)
    }

    fun speak(text: String) {
        if (closed || text.isBlank()) return
        // speaking turns true at once, even while setup is still running, and any earlier unspoken
        // text is replaced.
        pending = text.take(500); speaking.value = true
        if (ready) flushSpeech() else if (!initializing) initializeVoice()
    }

    private fun initializeVoice() {
        initializing = true
        // The captured token lets this callback and the timeout tell that a newer setup, a
        // language change or a failure has replaced them.
        val token = ++generation
        try {
            engine = TextToSpeech(context) { status ->
                handler.post {
                    if (closed || token != generation) return@post
                    initializing = false
                    val platformEngine = engine
                    val voice = if (status == TextToSpeech.SUCCESS) runCatching {
                        offlineVoice(platformEngine?.voices ?: emptySet(), Locale.forLanguageTag(language))
                    }.getOrNull() else null
                    // A failed init status, no offline voice for the language, or a rejected
                    // setVoice all end setup with a report to the user.
                    if (platformEngine == null || voice == null || platformEngine.setVoice(voice) != TextToSpeech.SUCCESS) {
                        voiceUnavailable(); return@post
                    }
                    platformEngine.setSpeechRate(0.88f)
                    platformEngine.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    platformEngine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) = Unit
                        // Ids come from flushSpeech, so callbacks for speech that has already been
                        // replaced or stopped no longer match the counter.
                        override fun onDone(id: String?) { handler.post { if (id == utterance.toString()) speaking.value = false } }
                        override fun onStop(id: String?, interrupted: Boolean) { handler.post { if (id == utterance.toString()) speaking.value = false } }
                        @Deprecated("Android callback") override fun onError(id: String?) { handler.post { if (!closed && id == utterance.toString()) { speaking.value = false; report(strings("The voice couldn't read that step. Ask a parent to check Android voice settings.")) } } }
                    })
                    ready = true; flushSpeech()
                }
            }
            // Give up if the engine has not answered within ten seconds.
            handler.postDelayed({ if (!closed && token == generation && initializing) voiceUnavailable() }, 10_000)
        } catch (_: Exception) { voiceUnavailable() }
    }

    /**
     * The message appears only if text was waiting, so a timeout with nothing pending stays
     * silent.
     */
    private fun voiceUnavailable() {
        val wasPending = pending != null
        generation += 1; ready = false; initializing = false; pending = null; speaking.value = false
        engine?.shutdown(); engine = null
        if (wasPending) report(strings("No offline voice is ready for this language. Install its voice data in Android voice settings, then try again."))
    }

    private fun flushSpeech() {
        val text = pending ?: return
        pending = null
        pool.stop(stream) // Silence any reward sound before speaking.
        utterance += 1
        val id = utterance.toString()
        // QUEUE_FLUSH drops anything still queued in the engine, and the utterance is spoken at 85
        // percent volume.
        val started = engine?.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.85f) }, id)
        // A null engine also gives null here, so it is reported the same way as a refused call.
        if (started != TextToSpeech.SUCCESS) {
            speaking.value = false
            report(strings("Voice playback didn't start. Check media volume and Android voice settings in Parent → Profile."))
        }
    }

    fun play(sound: RewardSound) {
        if (closed) return
        stop() // Speech and reward sounds never overlap.
        sounds[sound]?.takeIf { it in loaded }?.let { stream = pool.play(it, .35f, .35f, 1, 0, 1f) }
    }

    fun stop() {
        // Bumping utterance makes callbacks from the interrupted speech ignored, so speaking is
        // cleared here directly.
        pending = null; utterance += 1; speaking.value = false
        engine?.stop(); pool.stop(stream)
    }

    fun close() {
        // Removing all handler messages also cancels a pending setup timeout, and once closed,
        // play and speak return early.
        stop(); closed = true; generation += 1; handler.removeCallbacksAndMessages(null)
        engine?.shutdown(); engine = null; pool.release()
    }
}

/** Picks an offline English voice, using US English when the locale is not English. */
fun offlineEnglishVoice(voices: Set<Voice>, locale: Locale = Locale.getDefault()): Voice? =
    offlineVoice(voices, if (locale.language == "en") locale else Locale.US)

/** Among installed offline voices of the language, prefer an exact locale match, then higher quality, lower latency and name order. */
fun offlineVoice(voices: Set<Voice>, locale: Locale): Voice? = voices.asSequence()
    .filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired && "notInstalled" !in (it.features ?: emptySet()) }
    .sortedWith(compareByDescending<Voice> { it.locale == locale }.thenByDescending { it.quality }.thenBy { it.latency }.thenBy { it.name })
    .firstOrNull()
