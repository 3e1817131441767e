/*
 * Three day periods whose ordinals follow declaration order, so reordering them shifts their
 * ordinals.
 */
package eu.dordalix.app

enum class HomeTime { MORNING, AFTERNOON, EVENING }
