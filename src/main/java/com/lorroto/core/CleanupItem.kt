/*
 * Names the five data categories a user can clear, each with a localized title, detail line and
 * count phrase resolved through t. The workout and measurement predicates in count are the same
 * ones Cleanup.apply removes by, so a count shown by Cleanup.summary equals what apply drops.
 */
package com.lorroto.core

/** What the user can clear. */
enum class CleanupItem {
  /**
   * Declaration order sets the order of Cleanup.summary, which filters entries instead of
   * iterating the selected set.
   */
  IMPORTED_WORKOUTS, LOGGED_WORKOUTS, IMPORTED_MEASUREMENTS, OTHER_MEASUREMENTS, ROUTINES;

  val title: String get() = when (this) {
    IMPORTED_WORKOUTS -> t("Imported workouts")
    LOGGED_WORKOUTS -> t("Workouts logged in Lorroto")
    IMPORTED_MEASUREMENTS -> t("Imported measurements")
    OTHER_MEASUREMENTS -> t("Measurements you entered")
    ROUTINES -> t("Routines")
  }

  val detail: String get() = when (this) {
    IMPORTED_WORKOUTS -> t("From Hevy or Strong; import them again any time")
    LOGGED_WORKOUTS -> t("Including ones logged on other devices")
    IMPORTED_MEASUREMENTS -> t("From a CSV file")
    OTHER_MEASUREMENTS -> t("Entered by hand or synced from Health Connect")
    ROUTINES -> t("All your routines")
  }

  /** "workouts logged in Lorroto (412)" — the unit, labeled by origin. */
  fun phrase(count: Int): String = when (this) {
    IMPORTED_WORKOUTS -> t("imported workouts (%1${'$'}d)", count)
    LOGGED_WORKOUTS -> t("workouts logged in Lorroto (%1${'$'}d)", count)
    IMPORTED_MEASUREMENTS -> t("imported measurements (%1${'$'}d)", count)
    OTHER_MEASUREMENTS -> t("measurements you entered (%1${'$'}d)", count)
    ROUTINES -> t("routines (%1${'$'}d)", count)
  }

  /** How many items this category would remove. */
  fun count(data: StoredData): Int = when (this) {
    // Any source other than LORROTO counts here, so these two workout categories split every
    // workout; for example, 12 imported plus 412 logged covers all 424.
    IMPORTED_WORKOUTS -> data.workouts.count { it.source != WorkoutSource.LORROTO }
    LOGGED_WORKOUTS -> data.workouts.count { it.source == WorkoutSource.LORROTO }
    IMPORTED_MEASUREMENTS -> data.measurements.count { it.source == MeasurementSource.IMPORTED }
    OTHER_MEASUREMENTS -> data.measurements.count { it.source != MeasurementSource.IMPORTED }
    ROUTINES -> data.routines.size
  }
}
