/*
 * Holds one catalogue item's id, title, slot, price, colours and unlock fields.
 */
package eu.dordalix.app

data class PipItem(
    val id: String,
    val title: String,
    val slot: PipSlot,
    val price: Int,
    val colour: Long,
    val detail: Long = 0xFFFFF3CF,
    val milestone: Int = 0,
    val collection: String = "",
    val variant: Int = 0
)
