/*
 * Maps a finished task, or an hour of the day, to one clip from small fixed lists. checkIn picks a
 * list by task id or icon, and quiet picks night or day clips. Both then hash a key through
 * choose, so the same key always gives the same clip.
 */
package eu.dordalix.app

import java.time.LocalDate

object PipTaskMoments {
    val dressing = listOf(gardenFilmLibrary[1], PipStories.rainbow)
    val breakfast = listOf(gardenFilmLibrary[0], PipStories.home)
    val brushing = listOf(PipStories.diamond, gardenFilmLibrary[2])
    val readyToGo = listOf(PipAdventureClips.ready, PipAdventureClips.depart)
    val reading = listOf(PipStories.reading, PipStories.boat)
    val movement = listOf(gardenFilmLibrary[3], gardenFilmLibrary[5], PipStories.bridge)
    val tidying = listOf(gardenFilmLibrary[2], PipStories.garden, PipAdventureClips.returnDiscovery)
    val bedtime = listOf(PipStories.night, PipStories.stars, PipStories.rest)
    val smallBreak = listOf(gardenFilmLibrary[4], PipStories.wave, PipStories.rest)
    val generic = listOf(gardenFilmLibrary[1], PipStories.diamond, PipStories.rainbow)
    /**
     * distinctBy keeps only the first clip for each resource, so clips shared by several lists,
     * such as PipStories.rest, appear once.
     */
    val contextual = (dressing + breakfast + brushing + readyToGo + reading + movement + tidying + bedtime + smallBreak + generic).distinctBy { it.resource }

    // Picks the same clip for the same key every time.
    private fun choose(clips: List<GardenFilm>, key: String): GardenFilm = clips[Math.floorMod(key.hashCode(), clips.size)]

    fun checkIn(reward: CompletionReward): GardenFilm {
        val clips = when {
            // Branches are tested in order, so the first match wins; e.g. taskId "evening-1" with
            // icon 🌙 gets brushing, not bedtime.
            reward.taskId == "morning-0" || reward.taskIcon == "👕" -> dressing
            reward.taskId == "morning-1" || reward.taskIcon == "🥣" -> breakfast
            reward.taskIcon == "🪥" || reward.taskId in setOf("morning-2", "evening-1") -> brushing
            reward.taskId == "morning-3" || reward.taskIcon == "🎒" -> readyToGo
            reward.taskId == "afternoon-1" || reward.taskIcon == "📚" -> reading
            reward.taskId == "afternoon-2" || reward.taskIcon == "⚽" -> movement
            reward.taskId == "evening-0" || reward.taskIcon == "🧺" -> tidying
            reward.taskId == "evening-2" || reward.taskIcon == "🌙" -> bedtime
            reward.taskId == "afternoon-0" || reward.taskIcon == "🌿" -> smallBreak
            else -> generic
        }
        // The key joins taskDay and taskId, so one task keeps its clip for a given taskDay and may
        // get another clip on a different one.
        return choose(clips, "${reward.taskDay}/${reward.taskId}")
    }

    fun quiet(hour: Int, day: LocalDate = LocalDate.now()): GardenFilm {
        val clips = when {
            // Hours before 6 or from 18 on count as night; e.g. hour 18 gets night clips and hour
            // 17 gets day clips.
            hour < 6 || hour >= 18 -> listOf(PipStories.night, PipStories.stars, PipStories.rest)
            else -> listOf(gardenFilmLibrary[4], PipStories.wave, PipStories.garden)
        }
        // Math.floorMod keeps the index between 0 and size-1 even when hashCode is negative.
        return choose(clips, "$day/$hour")
    }
}
