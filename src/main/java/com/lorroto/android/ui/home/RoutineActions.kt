package com.lorroto.android.ui.home

import com.lorroto.android.AppModel
import com.lorroto.core.Exercise
import com.lorroto.core.FreeTier
import com.lorroto.core.Routine
import com.lorroto.core.RoutineEditing
import com.lorroto.core.RoutineList
import com.lorroto.core.RoutineNames
import com.lorroto.core.StoredData

/** The note stored for [exerciseId], or null when none is set. */
fun note(data: StoredData, exerciseId: String): String? =
    data.exerciseNotes[exerciseId]?.takeIf { it.isNotEmpty() }

/**
 * The free-tier limit is checked against the number of routines already stored, so it must be
 * called before saving.
 */
fun canCreateRoutine(data: StoredData, isPro: Boolean): Boolean =
    FreeTier.canCreateRoutine(isPro, data.routines.size)

/**
 * Counts only custom exercises, not built-in ones.
 */
fun StoredData.canCreateCustomExercise(isPro: Boolean): Boolean =
    FreeTier.canCreateCustomExercise(isPro, customExercises.size)

fun saveRoutine(model: AppModel, routine: Routine, onSaved: () -> Unit = {}) = model.update(onSaved) {
    it.copy(routines = RoutineList.saving(it.routines, routine, model.now()))
}

fun AppModel.replaceRoutine(existing: Routine, routine: Routine, onSaved: () -> Unit = {}) = update(onSaved) {
    it.copy(routines = RoutineList.replacing(it.routines, existing, routine, now()))
}

fun AppModel.reorderRoutines(ids: List<String>) = update {
    it.copy(routines = RoutineList.reordering(it.routines, ids))
}

fun deleteRoutine(model: AppModel, id: String, onSaved: () -> Unit = {}) = model.update(onSaved) {
    it.copy(routines = RoutineList.deleting(it.routines, id))
}

fun duplicateRoutine(model: AppModel, routine: Routine) = model.update {
    it.copy(routines = RoutineList.saving(it.routines, RoutineEditing.duplicate(routine, model.now()), model.now()))
}

/** The existing routine already using [name], ignoring the routine with [excludingId]. */
fun AppModel.routineNameConflict(name: String, excludingId: String): Routine? =
    RoutineNames.conflict(name, current.routines, excludingId)

/** A routine name based on [name] that no other routine uses, ignoring the routine with [excludingId]. */
fun AppModel.uniqueRoutineName(name: String, excludingId: String): String =
    RoutineNames.unique(name, current.routines, excludingId)

fun AppModel.addCustomExercise(exercise: Exercise, onSaved: () -> Unit = {}) = update(onSaved) {
    // Drops any exercise with the same id before appending, so saving an edited exercise replaces
    // it and moves it to the end of the list.
    it.copy(customExercises = it.customExercises.filterNot { e -> e.id == exercise.id } + exercise)
}

/** Saves the note for [exerciseId], or clears it when [text] is empty. */
fun AppModel.setExerciseNote(exerciseId: String, text: String) = update {
    // Empty text removes the key instead of storing an empty string, which matches note() treating
    // an empty value as unset.
    it.copy(exerciseNotes = if (text.isEmpty()) it.exerciseNotes - exerciseId else it.exerciseNotes + (exerciseId to text))
}
