/*
 * Maps a list index to the caller's key for the exercise at that index.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.SessionExercise

class ExerciseItemKey(
    private val key: (SessionExercise) -> Any,
    private val items: List<SessionExercise>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
