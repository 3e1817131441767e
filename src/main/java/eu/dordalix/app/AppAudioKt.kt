@file:JvmName("AppAudioKt")

package eu.dordalix.app

import android.speech.tts.Voice
import java.util.Locale

/** Picks an offline English voice, using US English when the locale is not English. */
fun offlineEnglishVoice(voices: Set<Voice>, locale: Locale = Locale.getDefault()): Voice? =
    offlineVoice(voices, if (locale.language == "en") locale else Locale.US)

/** Among installed offline voices of the language, prefer an exact locale match, then higher quality, lower latency and name order. */
fun offlineVoice(voices: Set<Voice>, locale: Locale): Voice? = voices.asSequence()
    .filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired && "notInstalled" !in (it.features ?: emptySet()) }
    .sortedWith(compareByDescending<Voice> { it.locale == locale }.thenByDescending { it.quality }.thenBy { it.latency }.thenBy { it.name })
    .firstOrNull()
