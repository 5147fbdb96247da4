/*
 * Holds the app's persisted state as one serializable value tagged with a format number, and can
 * copy part of that state into a backup.
 */
package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable

/** Durable local app data. */
@Serializable
data class StoredData(
    val format: Int = CURRENT_FORMAT,
    val routines: List<Routine> = emptyList(),
    val workouts: List<CompletedWorkout> = emptyList(),
    val measurements: List<BodyMeasurement> = emptyList(),
    val customExercises: List<Exercise> = emptyList(),
    val exerciseNotes: Map<String, String> = emptyMap(),
    val active: WorkoutSession? = null,
    val settings: AppSettings = AppSettings(),
    val importMappings: Map<String, String> = emptyMap(),
    val migrationNotes: List<String> = emptyList(),
) {
    /**
     * Only workouts, routines, measurements, custom exercises and exercise notes are passed on;
     * the active session, settings, import mappings and migration notes are not. The timestamp
     * defaults to the current instant.
     */
    fun backup(appVersion: String?, now: Instant = Instant.now()): LorrotoBackup =
        LorrotoBackup.create(
            appVersion,
            workouts,
            routines,
            measurements,
            customExercises,
            exerciseNotes,
            now,
        )

    companion object {
        // Used as the default for format, so a value built or decoded without one gets 2.
        const val CURRENT_FORMAT = 2
    }
}
