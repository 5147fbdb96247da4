/*
 * Builds updated stored data after an import, returning a new copy plus how many entries were
 * added. Workouts go through exercise resolution, a duplicate filter and conversion, then are
 * merged newest first. Measurements are filtered against existing ones and merged oldest first.
 */
package com.lorroto.core

/** Merges imported workouts/measurements into existing data. */
object SettingsImport {

    /**
     * The imported count is the number of entries actually appended after filtering.
     */
    data class Outcome(val data: StoredData, val imported: Int)

    /** Resolve → convert → duplicate-protect → append. */
    fun workouts(
        data: StoredData,
        preview: ImportPreview,
        mapping: Map<String, ImportChoice>,
        suggested: Map<String, ImportChoice>,
        library: (String) -> Exercise?,
    ): Outcome {
        /**
         * A library match wins over a custom exercise with the same id.
         */
        val lookup = { id: String -> library(id) ?: data.customExercises.firstOrNull { it.id == id } }
        val resolution = ImportMappingReview.resolve(mapping, suggested, data.importMappings, lookup)
        /**
         * Only the existing workouts' start times go to the filter.
         */
        val fresh = WorkoutImporter.fresh(preview.workouts, data.workouts.map { it.startedAt })
        val converted = ImportConverter.workouts(fresh, resolution.ids, preview.source)
        /**
         * Stored mappings are replaced by the resolved set, not merged.
         */
        val updated = data.copy(
            workouts = (data.workouts + converted).sortedByDescending { it.startedAt },
            customExercises = data.customExercises + resolution.newCustomExercises,
            importMappings = resolution.savedMappings,
        )
        return Outcome(updated, converted.size)
    }

    fun measurements(data: StoredData, imported: List<BodyMeasurement>): Outcome {
        val fresh = MeasurementCSV.fresh(imported, data.measurements)
        return Outcome(
            data.copy(measurements = (data.measurements + fresh).sortedBy { it.date }),
            fresh.size,
        )
    }
}
