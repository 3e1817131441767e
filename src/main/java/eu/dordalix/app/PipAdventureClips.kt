package eu.dordalix.app

object PipAdventureClips {
    val ready = GardenFilm("Ready to go", R.raw.pip_backpack_ready, R.drawable.film_welcome)
    val depart = GardenFilm("Pip's little adventure", R.raw.pip_walk_away, R.drawable.film_bridge)
    val returnDiscovery = GardenFilm("Back to Pip's home", R.raw.pip_return_discovery, R.drawable.film_welcome_home)

    private val confirmed = listOf(
        GardenFilm("Approved by your parent", R.raw.pip_parent_confirmed, R.drawable.film_together),
        GardenFilm("A grown-up confirms", R.raw.pip_parent_confirmed_alt1, R.drawable.film_diamond),
        GardenFilm("Celebrate with Pip", R.raw.pip_parent_confirmed_alt2, R.drawable.film_rainbow),
    )

    /**
     * Included in the parent preview list along with the other clip groups.
     */
    val all = listOf(ready, depart, returnDiscovery) + confirmed

    // The same reward id always picks the same confirmation clip.
    fun confirmation(id: String): GardenFilm = confirmed[Math.floorMod(id.hashCode(), confirmed.size)]
}
