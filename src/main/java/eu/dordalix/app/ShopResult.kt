/*
 * Outcomes buyItem reports for one purchase attempt, chosen in its when order.
 */
package eu.dordalix.app

enum class ShopResult { BOUGHT, OWNED, NOT_ENOUGH, DISABLED, LOCKED }
