package com.lorroto.core

import java.time.Instant

/** Pure list operations for the routine library. */
object RoutineList {
    /**
     * Updates the routine with the same id in place, or appends it when absent. The saved copy is
     * stamped via [Routine.stampingAdded] against any previous copy and gets [now] as its update time.
     */
    fun saving(routines: List<Routine>, routine: Routine, now: Instant): List<Routine> {
        val previous = routines.firstOrNull { it.id == routine.id }
        // The previous copy is null for a new routine. updatedAt is set after stampingAdded, so
        // the saved copy always carries now whatever stampingAdded returns.
        val stamped = routine.stampingAdded(previous, now).copy(updatedAt = now)
        return if (previous != null) {
            // The matching entry is swapped where it stands, so the list order is kept.
            routines.map { if (it.id == routine.id) stamped else it }
        } else {
            routines + stamped
        }
    }

    /**
     * Replaces [existing] with [routine]. When [routine]'s id is already in the list, [existing] is
     * dropped and that entry is updated; otherwise [routine] takes over [existing]'s id and
     * creation time in place.
     */
    fun replacing(
        routines: List<Routine>,
        existing: Routine,
        routine: Routine,
        now: Instant
    ): List<Routine> =
        if (routines.any { it.id == routine.id }) {
            // existing is removed first unless it holds routine's id. The entry already holding
            // routine's id is then overwritten in its position. That copy keeps routine's own id
            // and createdAt and is not passed through stampingAdded.
            routines
                .filterNot { it.id == existing.id && existing.id != routine.id }
                .map {
                    if (it.id == routine.id) routine.copy(updatedAt = now)
                    else it
                }
        } else {
            // routine takes existing's id and createdAt, so it stays where existing stood in the
            // list.
            val keepingPreviousIdentity =
                routine.copy(
                    id = existing.id,
                    createdAt = existing.createdAt,
                    updatedAt = now
                )
            routines.map {
                if (it.id == existing.id) keepingPreviousIdentity
                else it
            }
        }

    /** Applies a new ordering. Unlisted rows keep their relative position at the end. */
    fun reordering(routines: List<Routine>, ids: List<String>): List<Routine> {
        val byId = routines.associateBy { it.id }
        // Ids with no matching row are dropped. For example, rows [A, B, C] with ids [C, x] gives
        // [C, A, B].
        val moved = ids.mapNotNull { byId[it] }
        val unlisted = routines.filterNot { it.id in ids }
        return moved + unlisted
    }

    /** Removes the routine with [id]. */
    fun deleting(routines: List<Routine>, id: String): List<Routine> =
        routines.filterNot { it.id == id }
}
