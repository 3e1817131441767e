/*
 * Enumerates seventeen named glyphs, whose ordinals follow declaration order, so reordering
 * changes them.
 */
package eu.dordalix.app

enum class Glyph { Sun, Moon, Leaf, Sprout, Star, Gem, Speaker, Check, Play, Pause, Plus, Lock, Today, Garden, Back, Help, Arrow }
