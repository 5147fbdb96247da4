package com.lorroto.core

/** Applies the user's cleanup choice. */
object Cleanup {

  /** The affected categories with their counts, e.g. "imported workouts (12), routines (3)". */
  fun summary(selected: Set<CleanupItem>, data: StoredData): String =
    CleanupItem.entries.filter { it in selected }.joinToString(", ") { it.phrase(it.count(data)) }

  /** Returns [data] with the selected categories cleared. */
  fun apply(data: StoredData, selected: Set<CleanupItem>): StoredData {
    // Nothing selected returns [data] itself, not a copy.
    if (selected.isEmpty()) return data
    // The two workout conditions are complementary, so selecting both clears every workout; any
    // source other than LORROTO counts as imported.
    val workouts = data.workouts.filterNot {
      (CleanupItem.IMPORTED_WORKOUTS in selected && it.source != WorkoutSource.LORROTO) ||
        (CleanupItem.LOGGED_WORKOUTS in selected && it.source == WorkoutSource.LORROTO)
    }
    // Same split for measurements: only IMPORTED is imported, every other source is
    // OTHER_MEASUREMENTS.
    val measurements = data.measurements.filterNot {
      (CleanupItem.IMPORTED_MEASUREMENTS in selected && it.source == MeasurementSource.IMPORTED) ||
        (CleanupItem.OTHER_MEASUREMENTS in selected && it.source != MeasurementSource.IMPORTED)
    }
    return data.copy(
      routines = if (CleanupItem.ROUTINES in selected) emptyList() else data.routines,
      workouts = workouts,
      measurements = measurements,
    )
  }
}
