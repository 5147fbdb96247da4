/*
 * Converts a legacy app snapshot into the current StoredData model. The migrate entry point maps
 * custom exercises, routines, finished workouts, measurements and any active session one after
 * another. Shared helpers turn legacy ids into uppercase UUID strings, legacy set values into
 * targets, and free-text muscle and site names into enum entries. Anything that can't be mapped is
 * dropped or defaulted, and for exercises and measurements a readable warning is collected into
 * migrationNotes.
 */
package com.lorroto.core

import com.lorroto.core.legacy.AppData
import com.lorroto.core.legacy.Block
import com.lorroto.core.legacy.Session
import com.lorroto.core.legacy.SetValues
import com.lorroto.core.legacy.WorkoutExercise
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import com.lorroto.core.legacy.SetType as LegacySetType

/**
 * Migrates the legacy data model (`com.lorroto.core.legacy.*`) into [StoredData].
 *
 * Legacy timestamps are epoch milliseconds; a pending up-next becomes a
 * [UpNextReason.BLOCK_COMPLETED] prompt; a running rest becomes a [RestTimer]; a running timed
 * set maps to the current block's next set, or to lifting if there is none.
 */
object LegacyMigration {

    /**
     * now stamps migrated routines and session metadata, and zone places date-only measurements on
     * the timeline; warnings is shared by all steps and returned as migrationNotes.
     */
    fun migrate(old: AppData, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): StoredData {
        val warnings = mutableListOf<String>()

        val customExercises = old.customExercises.map { incoming ->
            val primary = incoming.primaryMuscles.mapNotNull(::muscle)
            // Unmatched primary muscles are dropped by mapNotNull and reported here, while
            // unmatched secondary muscles are dropped with no warning.
            if (primary.size < incoming.primaryMuscles.size) {
                warnings += t(
                    "%1\$s: muscle \"%2\$s\" isn't in the muscle list; choose it again in the exercise library.",
                    incoming.name,
                    incoming.primaryMuscles.filter { muscle(it) == null }.joinToString()
                )
            }
            Exercise(
                id = incoming.id,
                name = incoming.name,
                aliases = incoming.aliases,
                primaryMuscles = primary,
                secondaryMuscles = incoming.secondaryMuscles.mapNotNull(::muscle),
                equipment = null,
                category = when {
                    // Matching ignores case, and any other category string, including an empty
                    // one, becomes strength.
                    incoming.category.equals("cardio", ignoreCase = true) -> Exercise.Category.CARDIO
                    incoming.category.equals("stretching", ignoreCase = true) -> Exercise.Category.STRETCHING
                    else -> Exercise.Category.STRENGTH
                },
                instructions = incoming.instructions,
                isCustom = true
            )
        }

        // Each id goes through uuidOrDerived, so the same legacy id always maps to the same new
        // id. A block's rest is the longest rest among its exercises, or 120 seconds when it has
        // none; for exercise rests of 60 and 90 it becomes 90.
        val routines = old.routines.map { incoming ->
            Routine(
                id = incoming.id.uuidOrDerived(),
                name = incoming.name,
                blocks = incoming.blocks.map { incomingBlock ->
                    RoutineBlock(
                        id = incomingBlock.id.uuidOrDerived(),
                        exercises = incomingBlock.exercises.map { incomingExercise ->
                            RoutineExercise(
                                id = incomingExercise.id.uuidOrDerived(),
                                exerciseId = incomingExercise.exerciseId,
                                sets = incomingExercise.sets.map { set ->
                                    PlannedSet(
                                        id = set.id.uuidOrDerived(),
                                        type = set.type.type(),
                                        target = set.values.target()
                                    )
                                },
                                note = incomingExercise.note?.takeIf { it.isNotBlank() },
                                restSeconds = incomingExercise.restSeconds
                            )
                        },
                        restSeconds = incomingBlock.exercises.maxOfOrNull { it.restSeconds } ?: 120,
                        0
                    )
                },
                createdAt = now,
                updatedAt = now
            )
        }

        // Legacy start and end times are epoch milliseconds.
        val history = old.workouts.map { incoming ->
            CompletedWorkout(
                id = incoming.id.uuidOrDerived(),
                name = incoming.name,
                startedAt = Instant.ofEpochMilli(incoming.startedAt),
                endedAt = Instant.ofEpochMilli(incoming.endedAt),
                blocks = incoming.blocks.map(::block)
            )
        }

        val measurements = old.measurements.mapNotNull { incoming ->
            val site = measurementSite(incoming.site)
            val date = runCatching { LocalDate.parse(incoming.date) }.getOrNull()
            val expectedUnit = site?.let(::expectedUnit)
            // A measurement is skipped when its site is unknown, its date isn't ISO yyyy-MM-dd,
            // its unit string doesn't exactly equal the expected one ("KG" fails where "kg" is
            // expected), or its value isn't above zero; the negated comparison also rejects NaN.
            if (site == null || date == null || expectedUnit != incoming.unit || !(incoming.value > 0.0)) {
                warnings += t(
                    "Measurement \"%1\$s\" (%2\$s %3\$s, %4\$s) couldn't be matched to a measurement site.",
                    incoming.site,
                    incoming.value,
                    incoming.unit,
                    incoming.date
                )
                return@mapNotNull null
            }
            BodyMeasurement(
                id = incoming.id.uuidOrDerived(),
                site = site,
                value = incoming.value,
                date = date.atTime(LocalTime.NOON).atZone(zone).toInstant()
            )
        }

        val migratedSession = old.active?.let { session(it, now) }
        val settings = AppSettings(
            weight = WeightEntrySettings.DEFAULT.copy(unit = if (old.pounds) WeightUnit.LB else WeightUnit.KG),
            onboardingCompleted = true
        )

        return StoredData(
            routines = routines,
            workouts = history,
            measurements = measurements,
            customExercises = customExercises,
            active = migratedSession,
            settings = settings,
            migrationNotes = warnings
        )
    }

    /**
     * The blocks are migrated first, so the current block id and the phase are checked against the
     * new ids.
     */
    private fun session(old: Session, now: Instant): WorkoutSession {
        val migratedBlocks = old.blocks.map(::block)
        // The legacy current block id is kept only if it matches a migrated block. Both sides pass
        // through uuidOrDerived, so a legacy id that names an existing block always matches.
        val currentId = old.currentBlockId?.uuidOrDerived()?.takeIf { id -> migratedBlocks.any { it.id == id } }
        val phase = when {
            // A running rest wins over a running timed set when both are set. The rest restarts
            // from now with the legacy end time, so already elapsed rest isn't counted.
            old.restEndsAt != null && currentId != null -> {
                val endsAt = Instant.ofEpochMilli(old.restEndsAt)
                // first can't throw because currentId was checked against migratedBlocks above.
                val block = migratedBlocks.first { it.id == currentId }
                WorkoutPhase.Resting(
                    RestTimer(
                        blockId = currentId,
                        startedAt = now,
                        endsAt = endsAt,
                        plannedSeconds = block.longestRest,
                        adjustedSeconds = 0,
                        afterBlockCompleted = block.isCompleted
                    )
                )
            }
            old.timedEndsAt != null && currentId != null -> {
                val block = migratedBlocks.first { it.id == currentId }
                // The block's nextPosition supplies an exercise and set index. When it is null the
                // session falls back to lifting.
                val set = block.nextPosition?.let { block.exercises[it.exerciseIndex].sets[it.setIndex] }
                if (set == null) {
                    WorkoutPhase.Lifting
                } else {
                    WorkoutPhase.Timing(
                        TimedSetTimer(
                            setId = set.id,
                            startedAt = Instant.ofEpochMilli(old.timedStartedAt ?: old.startedAt),
                            endsAt = Instant.ofEpochMilli(old.timedEndsAt)
                        )
                    )
                }
            }
            else -> WorkoutPhase.Lifting
        }
        return WorkoutSession(
            id = old.id.uuidOrDerived(),
            routineId = old.routineId?.uuidOrDerived(),
            name = old.name,
            startedAt = Instant.ofEpochMilli(old.startedAt),
            blocks = migratedBlocks,
            currentBlockId = currentId,
            phase = phase,
            upNext = if (old.upNext && currentId != null) UpNextPrompt(UpNextReason.BLOCK_COMPLETED, currentId) else null,
            visits = if (currentId == null) emptyList() else listOf(BlockVisit(currentId, Instant.ofEpochMilli(old.startedAt))),
            restLogs = emptyList(),
            heartRate = emptyList(),
            revision = 0,
            updatedAt = now
        )
    }

    /**
     * The rest rule matches routine blocks: the longest exercise rest, or 120 seconds for an empty
     * block.
     */
    private fun block(old: Block): SessionBlock {
        return SessionBlock(
            id = old.id.uuidOrDerived(),
            exercises = old.exercises.map(::exercise),
            restSeconds = old.exercises.maxOfOrNull { it.restSeconds } ?: 120,
            0
        )
    }

    private fun exercise(old: WorkoutExercise): SessionExercise {
        return SessionExercise(
            id = old.id.uuidOrDerived(),
            exerciseId = old.exerciseId,
            sets = old.sets.map { set ->
                SessionSet(
                    id = set.id.uuidOrDerived(),
                    type = set.type.type(),
                    target = set.values.target(),
                    actual = set.values.target(),
                    completedAt = set.completedAt?.let(Instant::ofEpochMilli)
                )
            },
            note = old.note?.takeIf { it.isNotBlank() },
            restSeconds = old.restSeconds
        )
    }

    /**
     * Duration becomes a Double of seconds, and distance goes from kilometres to metres, so 1.5 km
     * becomes 1500.0.
     */
    private fun SetValues.target(): SetTarget {
        return SetTarget(
            weight = weight,
            reps = reps,
            duration = durationSeconds?.toDouble(),
            distance = distanceKm?.times(1000)
        )
    }

    private fun LegacySetType.type(): SetType = when (this) {
        LegacySetType.WARMUP -> SetType.WARMUP
        LegacySetType.NORMAL -> SetType.NORMAL
        LegacySetType.DROP -> SetType.DROP
        LegacySetType.FAILURE -> SetType.FAILURE
    }

    /**
     * A valid UUID is only uppercased. Any other string gets a name-based UUID from its bytes, so
     * a given legacy id always yields the same result and references between records stay
     * consistent.
     */
    private fun String.uuidOrDerived(): String {
        if (UuidStringSerializer.isValid(this)) return uppercase()
        return UUID.nameUUIDFromBytes(toByteArray()).toString().uppercase()
    }

    /**
     * Both sides are normalized before comparing against each entry's rawValue and displayName,
     * and a few common aliases are tried after that. For example, "Upper Back" normalizes to
     * "upperback", which maps to MIDDLE_BACK.
     */
    private fun muscle(value: String): Muscle? {
        val normalized = value.normalize()
        return Muscle.entries.firstOrNull { it.rawValue.normalize() == normalized || it.displayName.normalize() == normalized }
            ?: when (normalized) {
                "core", "abs" -> Muscle.ABDOMINALS
                "back", "upperback" -> Muscle.MIDDLE_BACK
                "delts", "deltoids" -> Muscle.SHOULDERS
                "quads" -> Muscle.QUADRICEPS
                else -> null
            }
    }

    /**
     * Lookup works like muscle. For example, "Left Arm" normalizes to "leftarm", which maps to
     * BICEPS_LEFT.
     */
    private fun measurementSite(value: String): MeasurementSite? {
        val normalized = value.normalize()
        return MeasurementSite.entries.firstOrNull { it.rawValue.normalize() == normalized || it.displayName.normalize() == normalized }
            ?: when (normalized) {
                "bodyweight" -> MeasurementSite.WEIGHT
                "armleft", "leftarm", "leftbicep", "leftbiceps", "bicepsl" -> MeasurementSite.BICEPS_LEFT
                "armright", "rightarm", "rightbicep", "rightbiceps", "bicepsr" -> MeasurementSite.BICEPS_RIGHT
                "bodyfatpercentage", "fat" -> MeasurementSite.BODY_FAT
                "leftforearm" -> MeasurementSite.FOREARM_LEFT
                "rightforearm" -> MeasurementSite.FOREARM_RIGHT
                "leftcalf" -> MeasurementSite.CALF_LEFT
                "rightcalf" -> MeasurementSite.CALF_RIGHT
                "leftthigh" -> MeasurementSite.THIGH_LEFT
                "rightthigh" -> MeasurementSite.THIGH_RIGHT
                "hip" -> MeasurementSite.HIPS
                else -> null
            }
    }

    /**
     * These strings are compared exactly against the legacy unit, so they must match its spelling
     * and case.
     */
    private fun expectedUnit(site: MeasurementSite): String = when (site.unitKind) {
        MeasurementSite.UnitKind.MASS -> "kg"
        MeasurementSite.UnitKind.LENGTH -> "cm"
        MeasurementSite.UnitKind.PERCENT -> "%"
    }

    /**
     * Keeps only letters in lowercase, so "Biceps (L)" becomes "bicepsl" and spacing, punctuation
     * and digits never affect a match.
     */
    private fun String.normalize(): String = lowercase().filter(Char::isLetter)
}
