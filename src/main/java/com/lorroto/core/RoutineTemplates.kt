/*
 * Assembles the starter routines from three helpers: ex pairs an exercise id with its planned
 * sets, working repeats one normal set, and block groups exercises under one rest value through
 * RoutineBlock.create. Each routine property calls these helpers on every read, so no caller
 * shares list instances with another.
 */
package com.lorroto.core

/** Built-in starter routines; each getter builds a fresh copy. */
object RoutineTemplates {
    /**
     * The note defaults to null, and no template in this object passes one.
     */
    private fun ex(id: String, sets: List<PlannedSet>, note: String? = null) = RoutineExercise(
        exerciseId = id,
        sets = sets,
        note = note
    )

    /**
     * Produces count identical normal sets, so working(3, 80.0, 8) yields three sets of 80.0 for 8
     * reps; warmups are prepended separately with +.
     */
    private fun working(count: Int, weight: Double?, reps: Int) =
        List(count) { PlannedSet.normal(weight, reps) }

    /**
     * The rest value comes first so the exercises can follow as varargs; several exercises in one
     * call share that block's rest.
     */
    private fun block(rest: Int, vararg exercises: RoutineExercise) =
        RoutineBlock.create(exercises.toList(), rest)

    /**
     * The bench press block holds five sets: warmups at 40.0 and 60.0, then three working sets at
     * 80.0; lateral raise and face pull share one block with rest 75.
     */
    val push: Routine get() = Routine(
        name = t("Push Day"),
        blocks = listOf(
            block(
                120,
                ex(
                    "rdb_bench-press",
                    listOf(
                        PlannedSet.warmup(40.0, 10),
                        PlannedSet.warmup(60.0, 5)
                    ) +
                        working(3, 80.0, 8)
                )
            ),
            block(90, ex("rdb_incline-db-press", working(3, 26.0, 10))),
            block(
                75,
                ex("rdb_lateral-raise", listOf(PlannedSet.warmup(6.0, 15)) + working(3, 10.0, 12)),
                ex("rdb_face-pull", listOf(PlannedSet.warmup(15.0, 15)) + working(3, 25.0, 12))
            ),
            block(60, ex("rdb_tricep-pushdown", working(3, 30.0, 12)))
        )
    )

    /**
     * The pull-up passes 0.0 as its weight rather than null.
     */
    val pull: Routine get() = Routine(
        name = t("Pull Day"),
        blocks = listOf(
            block(120, ex("rdb_pull-up", working(3, 0.0, 8))),
            block(
                120,
                ex(
                    "rdb_barbell-row",
                    listOf(PlannedSet.warmup(40.0, 10)) + working(3, 70.0, 8)
                )
            ),
            block(
                75,
                ex("rdb_lat-pulldown", working(3, 55.0, 12)),
                ex("rdb_seated-cable-row", working(3, 50.0, 12))
            ),
            block(60, ex("rdb_hammer-curl", working(3, 14.0, 12)))
        )
    )

    /**
     * The plank block uses two PlannedSet.timed(60.0) sets in place of weight and reps; the squat
     * starts with warmups at 20.0 and 60.0.
     */
    val legs: Routine get() = Routine(
        name = t("Leg Day"),
        blocks = listOf(
            block(
                150,
                ex(
                    "rdb_squat",
                    listOf(
                        PlannedSet.warmup(20.0, 10),
                        PlannedSet.warmup(60.0, 5)
                    ) +
                        working(3, 100.0, 6)
                )
            ),
            block(120, ex("rdb_romanian-deadlift", working(3, 80.0, 8))),
            block(
                90,
                ex("rdb_leg-press", working(3, 120.0, 12)),
                ex("rdb_leg-curl", working(3, 40.0, 12))
            ),
            block(60, ex("rdb_machine-calf-raise", working(3, 60.0, 15))),
            block(45, ex("rdb_plank", listOf(PlannedSet.timed(60.0), PlannedSet.timed(60.0))))
        )
    )

    /** Push, pull and legs, in that order. */
    val all: List<Routine> get() = listOf(push, pull, legs)

    /** A small full-body sample routine. */
    val sample: Routine get() = Routine(
        name = t("Full Body (Sample)"),
        blocks = listOf(
            block(90, ex("rdb_goblet-squat", working(3, 16.0, 10))),
            block(120, ex("rdb_bench-press", listOf(PlannedSet.warmup(40.0, 10)) + working(3, 60.0, 8))),
            block(
                75,
                ex("rdb_lat-pulldown", working(3, 45.0, 10)),
                ex("rdb_dumbbell-shoulder-press", working(3, 14.0, 10))
            ),
            block(45, ex("rdb_plank", listOf(PlannedSet.timed(45.0), PlannedSet.timed(45.0))))
        )
    )
}
