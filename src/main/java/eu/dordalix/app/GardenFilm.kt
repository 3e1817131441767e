/*
 * Film record with a title, two integer references and an aspect ratio that defaults to 16:9.
 */
package eu.dordalix.app

data class GardenFilm(
    val title: String,
    val resource: Int,
    val poster: Int,
    val aspectRatio: Float = 16f / 9f,
)
