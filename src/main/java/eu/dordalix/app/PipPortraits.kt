/*
 * Decodes one drawable at half size, blends purple-range pixels toward a colour's hue in a single
 * pass over its pixel array, and memoises the new bitmap. One mutex serialises every load, so a
 * second request for the same key waits and then reads the cache.
 */
package eu.dordalix.app

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * Recolours Pip portraits from one base artwork. The mask targets purple fur and shifts it to the
 * chosen colour's hue while leaving all other pixels unchanged; results are cached per colour.
 */
object PipPortraits {

    /**
     * The budget is 12 MiB measured by each bitmap's byteCount, not by entry count.
     */
    private val cache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val mutex = Mutex()

    suspend fun load(resources: Resources, resource: Int, colour: PipColour): Bitmap = mutex.withLock {
        val key = "$resource/${colour.id}"
        cache[key]?.let { return it }
        val options = BitmapFactory.Options().apply {
            inSampleSize = 2
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Throws IllegalArgumentException if the resource cannot be decoded.
        val source = requireNotNull(BitmapFactory.decodeResource(resources, resource, options))
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        val hsv = FloatArray(3)
        for (index in pixels.indices) {
            // Checks for cancellation every 4096 pixels, and a cancelled load throws before
            // anything is cached.
            if (index % 4096 == 0) coroutineContext.ensureActive()
            val pixel = pixels[index]
            val alpha = Color.alpha(pixel)
            if (alpha == 0) continue
            Color.colorToHSV(pixel, hsv)
            // Strength ramps in over hues 230 to 248 and out over 295 to 308, so hue 239 gives
            // min(0.5, 1) = 0.5 and hue 300 gives min(1, 0.62) = 0.62.
            val purpleStrength = if (hsv[0] in 230f..308f && hsv[1] >= 0.06f && hsv[2] >= 0.29f) {
                minOf(
                    ((hsv[0] - 230f) / 18f).coerceIn(0f, 1f),
                    ((308f - hsv[0]) / 13f).coerceIn(0f, 1f),
                )
            } else {
                0f
            }
            if (purpleStrength <= 0f) continue

            hsv[0] = colour.hue
            // Saturation grows by 8% but is capped, so 0.5 becomes 0.54 while 0.7 drops to 0.63.
            hsv[1] = (hsv[1] * 1.08f).coerceAtMost(0.63f)
            val tinted = Color.HSVToColor(alpha, hsv)
            pixels[index] = Color.argb(
                alpha,
                channel(purpleStrength, Color.red(pixel), Color.red(tinted)),
                channel(purpleStrength, Color.green(pixel), Color.green(tinted)),
                channel(purpleStrength, Color.blue(pixel), Color.blue(tinted)),
            )
        }
        Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888).also {
            cache.put(key, it)
        }
    }

    /**
     * A linear blend clamped to a byte, so original 100, dyed 200 and strength 0.5 give 150.
     */
    private fun channel(strength: Float, original: Int, dyed: Int): Int =
        (original + (dyed - original) * strength).toInt().coerceIn(0, 255)
}
