/*
 * Enumerates fifteen slots: five body positions followed by ten room furnishings.
 */
package eu.dordalix.app

enum class PipSlot { HEAD, NECK, BODY, EYES, FEET, RUG, WALL, BED, SOFA, TV, STORAGE, DESK, LAMP, PLANT, ART }
