package com.lorroto.core

/** How one imported exercise name resolves — mapped to an existing exercise
 *  (with a `confident` flag), a new custom exercise, or skipped. */
sealed class ImportChoice {
    /**
     * Custom and Skip hold no data, so single objects are enough for them.
     */
    data class Mapped(val exerciseId: String, val confident: Boolean) : ImportChoice()
    data object Custom : ImportChoice()
    data object Skip : ImportChoice()
}
