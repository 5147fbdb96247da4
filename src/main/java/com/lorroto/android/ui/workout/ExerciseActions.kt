package com.lorroto.android.ui.workout

import com.lorroto.core.SessionExercise

/**
 * Per-exercise callbacks.
 *
 * @param onReplace replaces this exercise.
 * @param onNote edits this exercise's note.
 * @param onDetails shows details for the given exercise slug.
 * @param onSuperset starts a superset with this exercise, or null when unavailable.
 */
class ExerciseActions(
    val onReplace: (SessionExercise) -> Unit,
    val onNote: (SessionExercise) -> Unit,
    val onDetails: (String) -> Unit,
    val onSuperset: (() -> Unit)?,
)
