package eu.dordalix.app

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
     * Lists all twelve films in declaration order.
     */
    val all = listOf(bridge, home, diamond, boat, reading, rainbow, wave, garden, rest, stars, night, together)

    /**
     * Starts with the fifth entry of gardenFilmLibrary, chosen by a fixed index.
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
     * World is clamped to 0..2, so negative worlds give bridge and worlds 3 and above give
     * rainbow.
     */
    fun celebration(world: Int) = listOf(bridge, boat, rainbow)[world.coerceIn(0, 2)]
    /**
     * Uses the same clamping as celebration. For example, world 5 gives together.
     */
    fun chapter(world: Int) = listOf(home, boat, together)[world.coerceIn(0, 2)]
}
