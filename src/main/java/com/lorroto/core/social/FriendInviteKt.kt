@file:JvmName("FriendInviteKt")

package com.lorroto.core.social

import com.lorroto.core.Exercise
import com.lorroto.core.SetType
import com.lorroto.core.WorkoutTitle

/** Builds the snapshot title, weighting each exercise by its non-warm-up sets (all sets if there are none). */
fun WorkoutTitle.make(snapshot: WorkoutSnapshot, library: (String) -> Exercise): String =
    make(snapshot.exercises.map { summary ->
        val working = summary.sets.count { it.type != SetType.WARMUP }
        // Three warm-up-only sets give weight 3, and an exercise with no sets gets weight 0.
        val weight = if (working > 0) working else summary.sets.size
        WorkoutTitle.Entry(summary.exerciseId, weight)
    }, library)
