/*
 * Fixed set of six reward sound kinds.
 */
package eu.dordalix.app

enum class RewardSound { COMPLETE, GEMS, TAP, HATCH, HELLO, CHECK_IN }
