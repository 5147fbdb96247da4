/*
 * Checks the backup file format, the merge that restores a backup into current data, and the CSV
 * workout export. Backups are made with StoredData.backup, encoded to text and read back with
 * LorrotoBackup.decode. Restoring runs BackupMerge.restore against a local log that changed after
 * the backup was taken. The CSV test feeds WorkoutCSVExporter output straight into
 * WorkoutImporter, showing the export is readable by the importer. The fixed start carries
 * milliseconds, and the round-trip equality requires them to be kept.
 */
package com.lorroto.core

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupTest {
    private val t0 = Instant.parse("2024-03-01T18:00:00.123Z")

    /**
     * Sets are completed at t0 unless told otherwise and carry only a target.
     */
    private fun set(weight: Double, reps: Int, type: SetType = SetType.NORMAL, at: Instant = t0) =
        SessionSet(type = type, target = SetTarget(weight = weight, reps = reps), completedAt = at)

    private fun workout(name: String, start: Instant, vararg blocks: SessionBlock) =
        CompletedWorkout(name = name, startedAt = start, endedAt = start.plusSeconds(3_600), blocks = blocks.toList())

    private fun block(vararg exercises: SessionExercise) = SessionBlock.create(exercises.toList(), restSeconds = 90)

    /**
     * One routine, one measurement and one custom exercise, matching the counts in the summary
     * checked below.
     */
    private fun data(workouts: List<CompletedWorkout>, notes: Map<String, String> = emptyMap()) = StoredData(
        routines = listOf(Routine(name = "Push", blocks = emptyList(), createdAt = t0, updatedAt = t0)),
        workouts = workouts,
        measurements = listOf(BodyMeasurement(site = MeasurementSite.WEIGHT, value = 80.5, date = t0)),
        customExercises = listOf(ExerciseMatcher.customExercise("Sled Push")),
        exerciseNotes = notes,
    )

    @Test
    fun backupFileRoundTripsAndRejectsOthers() {
        val bench = SessionExercise(exerciseId = "rdb_bench-press", sets = listOf(set(60.0, 8)), note = "Pause")
        val backup = data(listOf(workout("Push", t0, block(bench))), mapOf("rdb_bench-press" to "Grip"))
            .backup("1.2", t0)
        val text = backup.encoded
        assertEquals(backup, LorrotoBackup.decode(text))
        // The version field is written before the custom exercises, so the key order of the
        // encoded file is fixed.
        assertTrue(text.indexOf("\"appVersion\"") < text.indexOf("\"customExercises\""))
        assertEquals("1 workout, 1 routine, 1 measurement, 1 custom exercise", backup.summary)

        // JSON without the backup's fields is refused as not a backup, and a format number of 2 as
        // newer than this code reads.
        assertThrows(BackupError.NotABackup::class.java) { LorrotoBackup.decode("{\"workouts\": 3}") }
        assertThrows(BackupError.NewerFormat::class.java) { LorrotoBackup.decode("{\"format\": 2}") }
    }

    @Test
    fun restoreMergesIntoChangedLog() {
        val old = workout("Legs", t0.minusSeconds(86_400))
        val push = workout("Push", t0)
        // The backup holds an empty note for "a" and a real note for "b".
        val backup = data(listOf(old, push), mapOf("a" to "", "b" to "Slow")).backup(null, t0)
        // Since the backup: "Legs" was deleted, "Push" renamed, a newer workout logged.
        val newer = workout("Pull", t0.plusSeconds(86_400))
        // Locally "Legs" is gone, "Push" was renamed and "a" carries a note of its own.
        val local = StoredData(workouts = listOf(push.copy(name = "Push day"), newer), exerciseNotes = mapOf("a" to "Wide"))
        val now = t0.plusSeconds(7 * 86_400)

        val restored = BackupMerge.restore(local, backup, now)
        // Newest first: Pull at t0 + 1 day, Push at t0, Legs at t0 − 1 day; the deleted Legs
        // returns and Push takes the backup's name.
        assertEquals(listOf("Pull", "Push", "Legs"), restored.workouts.map { it.name })
        // The backup's empty note for "a" removes the local note and is not kept itself.
        assertEquals(mapOf("b" to "Slow"), restored.exerciseNotes)
        // The restored routine is stamped with the restore time, not the time stored in the
        // backup.
        assertEquals(listOf(now), restored.routines.map { it.updatedAt })
        // Restoring twice shows the measurement was merged, not added again.
        assertEquals(1, restored.measurements.size)
        // Restoring twice changes nothing more.
        assertEquals(restored, BackupMerge.restore(restored, backup, now))
    }

    @Test
    fun csvExportReadsBack() {
        // Three exercises in two blocks cover warmup, drop and failure sets, a note with a comma,
        // workout notes with quotes and a cardio set.
        val start = Instant.parse("2024-03-01T18:00:00Z")
        val bench = SessionExercise(
            exerciseId = "bench",
            sets = listOf(set(40.0, 10, SetType.WARMUP), set(62.5, 8), set(50.0, 12, SetType.DROP)),
        )
        val row = SessionExercise(exerciseId = "row", sets = listOf(set(50.0, 10, SetType.FAILURE)), note = "Strict, slow")
        val run = SessionExercise(
            exerciseId = "run",
            sets = listOf(SessionSet(type = SetType.NORMAL, target = SetTarget(distance = 2_500.0, duration = 900.0))),
        )
        val names = mapOf("bench" to "Bench Press", "row" to "Row", "run" to "Treadmill")
        val csv = WorkoutCSVExporter.csv(
            listOf(workout("Upper", start, block(bench, row), block(run)).copy(notes = "Easy \"day\"")),
            names::getValue,
            ZoneOffset.UTC,
        )

        val file = WorkoutImporter.parse(csv, zone = ZoneOffset.UTC)
        assertEquals(WorkoutSource.HEVY, file.source)
        val read = file.workouts.single()
        assertEquals(listOf("Upper", "Easy \"day\""), listOf(read.title, read.notes))
        assertEquals(listOf(start, start.plusSeconds(3_600)), listOf(read.start, read.end))
        assertEquals(listOf("Bench Press", "Row", "Treadmill"), read.exercises.map { it.name })
        // The two exercises of the first block share superset id "0"; the lone cardio exercise
        // gets none.
        assertEquals(listOf("0", "0", null), read.exercises.map { it.supersetId })
        // The comma in the note survives CSV quoting.
        assertEquals("Strict, slow", read.exercises[1].notes)
        assertEquals(
            listOf(SetType.WARMUP to 40.0, SetType.NORMAL to 62.5, SetType.DROP to 50.0),
            read.exercises[0].sets.map { it.type to it.weightKg },
        )
        assertEquals(SetType.FAILURE, read.exercises[1].sets.single().type)
        val cardio = read.exercises[2].sets.single()
        // A distance stored as 2 500 m is read back as 2.5 km.
        assertEquals(listOf(2.5, 900.0), listOf(cardio.distanceKm, cardio.durationSeconds))
    }
}
