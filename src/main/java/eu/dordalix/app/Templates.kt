/*
 * Builds the default set of ten step tasks: four morning, three afternoon and three evening, with
 * some titles, min values and steps varied by age. tasks picks an age band and passes each entry
 * to the private task helper, which packs it into a StepTask.
 */
package eu.dordalix.app

object Templates {
    fun tasks(age: Int): List<StepTask> {
        // The bands do not overlap: 7 and under is young, 13 and over is teen, and 8 to 12 is
        // neither. So age 10 gets "Homework start" with a min of 10, and age 13 gets "Focus
        // session" with 20.
        val young = age <= 7
        val teen = age >= 13
        return listOf(
            task("morning", 0, "Get dressed", "👕", if (young) 8 else 5, "Find your clothes.", "Put on your top.", "Put on your bottoms and socks."),
            task("morning", 1, "Breakfast", "🥣", 15, "Sit at the table.", "Enjoy your breakfast.", "Put your dishes away."),
            task("morning", 2, "Brush teeth", "🪥", 3, "Pick up your toothbrush.", "Add toothpaste and brush.", "Rinse your toothbrush."),
            task("morning", 3, if (young) "Ready to go" else "Check your bag", "🎒", 5, "Find your bag.", "Check what you need with your parent.", "Put on your shoes."),
            task("afternoon", 0, "Recharge break", "🌿", 10, "Find a comfortable spot.", "Choose a quiet activity or stretch."),
            task("afternoon", 1, if (teen) "Focus session" else if (young) "Read together" else "Homework start", "📚", if (teen) 20 else if (young) 5 else 10, if (young) "Choose a book with an adult." else "Choose just one thing to work on.", "Get what you need.", "Try the first small step."),
            task("afternoon", 2, "Move and play", "⚽", 20, "Choose an activity.", "Make room to move safely."),
            task("evening", 0, "Reset your space", "🧺", 5, "Pick up three things.", "Put them where they belong."),
            task("evening", 1, "Brush teeth", "🪥", 3, "Get your toothbrush.", "Brush your teeth.", "Put your toothbrush away."),
            task("evening", 2, if (teen) "Wind down" else "Story and settle", "🌙", 15, "Get comfortable.", if (teen) "Choose a quiet, screen-free activity." else "Choose a story with your parent.")
        )
    }

    /**
     * The id joins routine and position with a dash, such as "morning-0". All the step texts are
     * joined with newlines into a single string.
     */
    private fun task(routine: String, position: Int, title: String, icon: String, min: Int, vararg steps: String) = StepTask("$routine-$position", routine, position, title, icon, min, steps.joinToString("\n"))
}
