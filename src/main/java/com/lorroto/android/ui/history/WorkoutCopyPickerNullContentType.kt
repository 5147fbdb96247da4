/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.lorroto.android.ui.history

object WorkoutCopyPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
