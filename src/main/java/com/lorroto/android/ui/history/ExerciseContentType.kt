/*
 * Maps a list index to the caller's content type for the exercise at that index.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.SessionExercise

class ExerciseContentType(
    private val contentType: (SessionExercise) -> Any?,
    private val items: List<SessionExercise>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
