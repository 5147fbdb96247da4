/*
 * Migrates a legacy JSON file into the current StoredData and checks that routines, finished
 * workouts and the pounds setting survive. The file is decoded into the legacy AppData with
 * unknown keys ignored, then passed through LegacyMigration.migrate. The result is encoded and
 * decoded with LorrotoJson, so the migrated data also has to survive the current serializer.
 */
package com.lorroto.core

import com.lorroto.core.legacy.AppData
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LegacyMigrationTest {
    /**
     * Each test gets a fresh directory that JUnit deletes afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun legacyFileKeepsRoutinesAndHistory() {
        val file = File(folder.root, "workouts-v1.json")
        // Legacy shape: times in epoch milliseconds, set values in a values object, rest seconds
        // per exercise, and a key the current model does not know.
        file.writeText(
            """{"routines": [{"id": "r1", "name": "Push", "blocks": [{"id": "b1", "exercises": [
                 {"id": "e1", "exerciseId": "bench", "restSeconds": 90, "sets": [{"id": "s1", "values": {"weight": 60.0, "reps": 8}}]}]}]}],
               "workouts": [{"id": "w1", "name": "Push", "startedAt": 1000, "endedAt": 61000, "blocks": [{"id": "b2", "exercises": [
                 {"id": "e2", "exerciseId": "bench", "restSeconds": 90, "sets": [{"id": "s2", "type": "WARMUP", "values": {"weight": 40.0, "reps": 10}, "completedAt": 30000}]}]}]}],
               "pounds": true, "unknownKey": 1}"""
        )
        // Decoded and migrated as LorrotoStore.load does, then stored and read back as LorrotoStore.save writes it.
        val legacy = Json { ignoreUnknownKeys = true }.decodeFromString(AppData.serializer(), file.readText())
        val migrated = LegacyMigration.migrate(legacy)
        val data = LorrotoJson.json.decodeFromString(StoredData.serializer(), LorrotoJson.json.encodeToString(StoredData.serializer(), migrated))

        val routine = data.routines.single()
        assertEquals("Push", routine.name)
        val planned = routine.blocks.single().exercises.single()
        assertEquals("bench", planned.exerciseId)
        // The rest stays with the planned exercise.
        assertEquals(90, planned.restSeconds)
        assertEquals(SetTarget(weight = 60.0, reps = 8), planned.sets.single().target)

        val workout = data.workouts.single()
        assertEquals("Push", workout.name)
        // Epoch milliseconds become Instants unchanged.
        assertEquals(Instant.ofEpochMilli(1000), workout.startedAt)
        assertEquals(Instant.ofEpochMilli(61000), workout.endedAt)
        val done = workout.blocks.single().exercises.single().sets.single()
        assertEquals(SetType.WARMUP, done.type)
        // A legacy set's values become the completed set's actual values.
        assertEquals(SetTarget(weight = 40.0, reps = 10), done.actual)
        assertEquals(Instant.ofEpochMilli(30000), done.completedAt)
        // The legacy "pounds": true becomes the pound weight unit.
        assertEquals(WeightUnit.LB, data.settings.weight.unit)
    }
}
