/*
 * Defines two GardenFilm clips from text, raw and drawable resources, and lists both in all.
 */
package eu.dordalix.app

object PipSupportClips {
    val cantStart = GardenFilm("Just the first tiny step", R.raw.pip_cant_start, R.drawable.pip_calm, 1f)
    val tinyStep = GardenFilm("Only this one thing", R.raw.pip_tiny_step, R.drawable.pip_wave, 1f)
    val all = listOf(cantStart, tinyStep)
}
