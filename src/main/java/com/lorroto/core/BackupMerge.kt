package com.lorroto.core

import java.time.Instant

/**
 * Merges a restored backup into the local data. Custom exercises, routines, workouts and
 * measurements are upserted by id; an empty exercise note in the backup removes the local one.
 */
object BackupMerge {
    fun restore(data: StoredData, backup: LorrotoBackup, now: Instant = Instant.now()): StoredData {
        val customExercises = upsert(data.customExercises, backup.customExercises) { it.id }

        // Imported routines are stamped with `now`.
        val routines = upsert(data.routines, backup.routines.map { it.copy(updatedAt = now) }) { it.id }

        val workouts = upsert(data.workouts, backup.workouts) { it.id }
            .sortedByDescending { it.startedAt }

        val measurements = upsert(data.measurements, backup.measurements) { it.id }
            .sortedBy { it.date }

        val exerciseNotes = data.exerciseNotes.toMutableMap()
        // An empty note marks a deletion, so a blank note can never be restored.
        backup.exerciseNotes.forEach { (name, text) ->
            if (text.isEmpty()) exerciseNotes.remove(name) else exerciseNotes[name] = text
        }

        return data.copy(
            routines = routines,
            workouts = workouts,
            measurements = measurements,
            customExercises = customExercises,
            exerciseNotes = exerciseNotes,
        )
    }

    /**
     * Incoming items replace existing ones with the same id in place, and new ids are appended in
     * backup order. If an id repeats in incoming, the last one wins. For example, existing [a1,
     * b1] and incoming [b2, c2] give [a1, b2, c2].
     */
    internal fun <T> upsert(existing: List<T>, incoming: List<T>, id: (T) -> String): List<T> {
        if (incoming.isEmpty()) return existing
        val byId = incoming.associateByTo(LinkedHashMap<String, T>(), id)
        // remove() takes each matched item out of the map, so only new ids are left to append.
        val merged = existing.map { byId.remove(id(it)) ?: it }.toMutableList()
        merged += byId.values
        return merged
    }
}
