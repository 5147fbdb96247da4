/*
 * Maps an index to the content type of items[i]; out-of-range indexes throw.
 */
package com.lorroto.android.ui.history

class WorkoutCopyPickerRoutineContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
