package eu.dordalix.app

import androidx.compose.ui.graphics.Color

/** One of Pip's colours: [label] is a StringKeys text, [hue] the HSV hue that tints the portraits. */
data class PipColour(val id: String, val label: String, val light: Color, val accent: Color, val hue: Float)

object PipColours {
    val all = listOf(
        PipColour("lavender", "Lavender", Color(0xFFECE5FF), Color(0xFF6D4CD4), 260f),
        PipColour("mint", "Mint", Color(0xFFDFF3E9), Color(0xFF23634E), 155f),
        PipColour("sky", "Sky blue", Color(0xFFDDEDFB), Color(0xFF2F6FA8), 208f),
        PipColour("peach", "Peach", Color(0xFFFFE5D7), Color(0xFFB8582E), 22f),
        PipColour("rose", "Rose", Color(0xFFFFE1EA), Color(0xFFB03A62), 340f),
        PipColour("sunshine", "Sunshine", Color(0xFFFFF3C4), Color(0xFF8A6A00), 48f),
    )

    /** An unknown id gives lavender, the stock colour. */
    fun get(id: String) = all.firstOrNull { it.id == id } ?: all.first()
}
