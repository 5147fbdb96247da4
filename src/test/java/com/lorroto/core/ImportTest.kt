/*
 * Reads workout and measurement CSV files with WorkoutImporter and MeasurementCSV, and turns
 * parsed workouts into app workouts with ImportConverter. The importer detects the source from the
 * header and orders workouts by start. Parsed exercises keep the names found in the file. The
 * converter then keeps only exercises found in the name-to-id mapping and spreads completion times
 * over the workout span. All times are read in UTC, so expected instants can be written directly.
 */
package com.lorroto.core

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ImportTest {
    private val utc = ZoneOffset.UTC

    @Test
    fun strongCsvBecomesWorkouts() {
        // Header with Date, Workout Name and Set Order columns; "W" marks a warmup, "Rest Timer" a
        // rest row, and "135,5" uses a decimal comma.
        val csv = """
            Date,Workout Name,Duration,Exercise Name,Set Order,Weight,Reps,Distance,Seconds,Notes,Workout Notes,RPE
            2024-03-02 09:00:00,Legs,45m,Squat (Barbell),1,225,5,0,0,,,
            2024-03-01 18:00:00,Push,1h 5m,Bench Press (Barbell),W,95,10,0,0,,Felt good,
            2024-03-01 18:00:00,Push,1h 5m,Bench Press (Barbell),1,"135,5",8,0,0,,Felt good,8
            2024-03-01 18:00:00,Push,1h 5m,Bench Press (Barbell),Rest Timer,0,0,0,90,,Felt good,
            2024-03-01 18:00:00,Push,1h 5m,Plank,1,0,0,0,60,,Felt good,
        """.trimIndent()
        // Weights in this file are pounds.
        val file = WorkoutImporter.parse(csv, WeightUnit.LB, utc)
        assertEquals(WorkoutSource.STRONG, file.source)
        // Sorted by start; the duration column sets the end; the rest-timer row is dropped.
        val (push, legs) = file.workouts
        val start = Instant.parse("2024-03-01T18:00:00Z")
        assertEquals(listOf("Push", "Legs"), listOf(push.title, legs.title))
        // "1h 5m" is 3 900 s after the start.
        assertEquals(start.plusSeconds(3_900), push.end)
        assertEquals("Felt good", push.notes)
        assertEquals(listOf("Bench Press (Barbell)", "Plank"), push.exercises.map { it.name })
        val bench = push.exercises[0].sets
        assertEquals(listOf(SetType.WARMUP, SetType.NORMAL), bench.map { it.type })
        // 135.5 lb is converted to kilograms on reading.
        assertEquals(135.5 * WeightUnit.KG_PER_LB, bench[1].weightKg!!, 1e-9)
        assertEquals(8.0, bench[1].rpe)
        // The plank's time comes from the Seconds column.
        assertEquals(60.0, push.exercises[1].sets.single().durationSeconds)

        // Unmapped exercises are dropped; completion times spread over the span.
        val mapping = mapOf("Bench Press (Barbell)" to "rdb_bench-press", "Squat (Barbell)" to "rdb_squat")
        // Plank has no mapping and is dropped; Legs maps through squat, so both workouts remain.
        val workouts = ImportConverter.workouts(file.workouts, mapping, file.source)
        assertEquals(2, workouts.size)
        val converted = workouts[0]
        assertEquals(WorkoutSource.STRONG, converted.source)
        assertEquals(listOf("rdb_bench-press"), converted.exercises.map { it.exerciseId })
        // Worked: two sets over 3 900 s land at 1/2 and 2/2 of the span, 1 950 s and 3 900 s.
        assertEquals(
            listOf(start.plusSeconds(1_950), start.plusSeconds(3_900)),
            converted.exercises[0].sets.map { it.completedAt },
        )
        // The single visit is at 1 950 s, the time of the first bench set.
        assertEquals(start.plusSeconds(1_950), converted.visits.single().at)
    }

    @Test
    fun hevyCsvBecomesWorkoutsWithSupersets() {
        // Quoted snake_case header with a superset column, weights in kilograms and distances in
        // kilometres.
        val head = "\"title\",\"start_time\",\"end_time\",\"description\",\"exercise_title\",\"superset_id\"," +
            "\"exercise_notes\",\"set_index\",\"set_type\",\"weight_kg\",\"reps\",\"distance_km\",\"duration_seconds\",\"rpe\""
        val context = "\"Upper\",\"1 Mar 2024, 18:00\",\"1 Mar 2024, 19:00\",\"Easy day\""
        val csv = listOf(
            head,
            "$context,\"Bench Press (Barbell)\",\"0\",\"\",\"0\",\"warmup\",\"40\",\"10\",\"\",\"\",\"\"",
            "$context,\"Bench Press (Barbell)\",\"0\",\"\",\"1\",\"normal\",\"60\",\"8\",\"\",\"\",\"8\"",
            "$context,\"Bent Over Row (Barbell)\",\"0\",\"Strict\",\"0\",\"normal\",\"50\",\"10\",\"\",\"\",\"\"",
            "$context,\"Treadmill\",\"\",\"\",\"0\",\"normal\",\"\",\"\",\"2.5\",\"900\",\"\"",
        ).joinToString("\n")
        val file = WorkoutImporter.parse(csv, zone = utc)
        assertEquals(WorkoutSource.HEVY, file.source)
        val workout = file.workouts.single()
        // The end comes from end_time, not from a duration.
        assertEquals(Instant.parse("2024-03-01T19:00:00Z"), workout.end)
        // Superset ids stay text; a blank id becomes null.
        assertEquals(listOf("0", "0", null), workout.exercises.map { it.supersetId })
        assertEquals(listOf(SetType.WARMUP, SetType.NORMAL), workout.exercises[0].sets.map { it.type })

        val mapping = mapOf(
            "Bench Press (Barbell)" to "rdb_bench-press",
            "Bent Over Row (Barbell)" to "rdb_barbell-row",
            "Treadmill" to "rdb_treadmill",
        )
        val converted = ImportConverter.workouts(file.workouts, mapping, file.source).single()
        assertEquals("Easy day", converted.notes)
        // Exercises sharing superset "0" form one block; the exercise without an id gets its own.
        assertEquals(
            listOf(listOf("rdb_bench-press", "rdb_barbell-row"), listOf("rdb_treadmill")),
            converted.blocks.map { block -> block.exercises.map { it.exerciseId } },
        )
        assertEquals("Strict", converted.blocks[0].exercises[1].note)
        val run = converted.blocks[1].exercises.single().sets.single().actual
        // 2.5 km is stored as metres.
        assertEquals(2_500.0, run.distance!!, 1e-9)
        assertEquals(900.0, run.duration)
    }

    @Test
    fun unreadableFilesRaiseImportErrors() {
        assertThrows(ImportError.UnrecognizedFormat::class.java) {
            // A header with none of the expected columns is not recognised.
            WorkoutImporter.parse("name,value\nbench,60\n")
        }
        // A Strong file whose rows carry no usable date holds no workouts.
        assertThrows(ImportError.Empty::class.java) {
            WorkoutImporter.parse("Date,Exercise Name,Set Order,Weight,Reps\nyesterday,Squat,1,100,5\n")
        }
    }

    @Test
    fun measurementsCsvIsRead() {
        val csv = """
            date,weight_kg,waist_cm,waist_in,neck_in,hips_cm
            2024-03-01,80.5,82,33,15,0
            2024-03-02,"80,1",,,,
            someday,70,,,,
        """.trimIndent()
        // Worked: neck 15 in × 2.54 = 38.1 cm, waist 82 cm wins over 33 in, hips 0 and the
        // "someday" row yield nothing, and "80,1" reads as 80.1.
        val read = MeasurementCSV.parse(csv, utc)
        // Metric beats its imperial alias, inches become centimetres, zero and undated rows are dropped.
        assertEquals(
            listOf(
                Triple("2024-03-01", MeasurementSite.WEIGHT, 80.5),
                Triple("2024-03-01", MeasurementSite.WAIST, 82.0),
                Triple("2024-03-01", MeasurementSite.NECK, 38.1),
                Triple("2024-03-02", MeasurementSite.WEIGHT, 80.1),
            ),
            read.map { Triple(it.date.toString().take(10), it.site, it.value) },
        )
        // Every reading is marked as imported.
        assertEquals(setOf(MeasurementSource.IMPORTED), read.map { it.source }.toSet())
    }
}
