/*
 * Models one block's progress as one of five states. Only Current and Partial carry done and total
 * counts.
 */
package com.lorroto.core

/** Per-block progress status. */
sealed class BlockStatus {
    /**
     * Data classes compare by value, so equal counts give equal statuses.
     */
    data class Current(val done: Int, val total: Int) : BlockStatus()
    data class Partial(val done: Int, val total: Int) : BlockStatus()
    data object Completed : BlockStatus()
    data object Skipped : BlockStatus()
    data object NotStarted : BlockStatus()
}
