/*
 * Maps an index to the key of items[i]; out-of-range indexes throw.
 */
package com.lorroto.android.ui.history

class WorkoutCopyPickerRoutineKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
