package com.lorroto.core

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Full-dataset backup document: workouts, routines, body measurements, custom exercises and exercise notes.
 * It carries a `format` version so that a file written by a newer build is rejected with a specific error
 * instead of being half-restored. [exportedAt] is written in ISO-8601 form ([IsoInstantSerializer]).
 */
@Serializable
data class LorrotoBackup(
    val format: Int,
    @Serializable(with = IsoInstantSerializer::class)
    val exportedAt: Instant,
    val appVersion: String? = null,
    val workouts: List<CompletedWorkout>,
    val routines: List<Routine>,
    val measurements: List<BodyMeasurement>,
    val customExercises: List<Exercise>,
    val exerciseNotes: Map<String, String>,
) {
    /** The file contents: pretty-printed, key-sorted JSON of this backup. */
    val encoded: String get() = LorrotoJson.prettySorted(LorrotoJson.json.encodeToJsonElement(this))

    /**
     * "3 workouts, 2 routines, 1 measurement". Only non-empty sections are listed, and "Nothing to restore"
     * is returned when every section is empty.
     */
    val summary: String
        get() {
            // A zero count maps to null, which listOfNotNull drops. With 3 workouts, 0 routines
            // and 1 measurement this gives "3 workouts, 1 measurement".
            fun count(n: Int, label: (Int) -> String): String? = if (n == 0) null else label(n)
            // Exercise notes are never counted, so a backup holding only notes still reports
            // "Nothing to restore".
            val parts = listOfNotNull(
                count(workouts.size) { tp(it, "%1\$d workout", "%1\$d workouts", it) },
                count(routines.size) { tp(it, "%1\$d routine", "%1\$d routines", it) },
                count(measurements.size) { tp(it, "%1\$d measurement", "%1\$d measurements", it) },
                count(customExercises.size) { tp(it, "%1\$d custom exercise", "%1\$d custom exercises", it) },
            )
            return if (parts.isEmpty()) t("Nothing to restore") else parts.joinToString(t(", "))
        }

    companion object {
        /** Format version written by this build; anything higher is rejected on decode. */
        const val CURRENT_FORMAT = 1

        /** Builds a backup in the current format, stamped with [exportedAt] (now by default). */
        fun create(
            appVersion: String?,
            workouts: List<CompletedWorkout>,
            routines: List<Routine>,
            measurements: List<BodyMeasurement>,
            customExercises: List<Exercise>,
            exerciseNotes: Map<String, String>,
            exportedAt: Instant = Instant.now(),
        ) = LorrotoBackup(
            CURRENT_FORMAT,
            exportedAt,
            appVersion,
            workouts,
            routines,
            measurements,
            customExercises,
            exerciseNotes,
        )

        /** Decodes and validates a backup file; throws a [BackupError] when it cannot be restored. */
        fun decode(text: String): LorrotoBackup {
            val exported = try {
                LorrotoJson.json.decodeFromString<LorrotoBackup>(text)
            } catch (e: Exception) {
                // Any decode error means "not a backup", unless the raw JSON carries a numeric `format`
                // newer than this build's, which must read as "update your app" instead.
                val version = runCatching {
                    (LorrotoJson.json.parseToJsonElement(text) as? JsonObject)
                        ?.get("format")
                        ?.jsonPrimitive
                        ?.takeIf { !it.isString }
                        ?.intOrNull
                }.getOrNull()
                // A string `format` such as "2", a non-integer number, or text that is not a JSON
                // object yields null here and so reads as NotABackup.
                if (version != null && version > CURRENT_FORMAT) throw BackupError.NewerFormat
                // Also reached when the format is current or older but the fields fail to decode.
                throw BackupError.NotABackup
            }
            // Decoding can succeed for a newer file whose fields happen to match, so the version
            // is checked again here; otherwise such a file would be restored under this build's
            // reading of it.
            if (exported.format > CURRENT_FORMAT) throw BackupError.NewerFormat
            return exported
        }
    }
}
