/*
 * Key function that ignores its argument and always returns null.
 */
package com.lorroto.android.ui.history

object WorkoutCopyPickerNullKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
