/*
 * Maps a list index to the key function's result for that item.
 */
package com.lorroto.android.ui.history

internal class WorkoutItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
