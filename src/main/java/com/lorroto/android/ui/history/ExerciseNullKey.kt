/*
 * Key function that returns null for every item it is given.
 */
package com.lorroto.android.ui.history

object ExerciseNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
