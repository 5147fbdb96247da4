package com.lorroto.android.ui.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HistoryEditing
import com.lorroto.core.PlannedSet
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.StoredData
import java.time.Instant

/** Models, logs and waits shared by the settings tests. */
internal object SettingsTestKit {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A navigator that goes nowhere. */
    val nav = object : Navigator {
        override fun select(tab: Tab, historySection: Int?, reset: Boolean) {}
        override fun back() {}
        override fun open(route: Any) {}
        override fun showWorkout() {}
    }

    val routine = Routine(
        name = "Push",
        blocks = listOf(RoutineBlock.create(listOf(RoutineExercise(exerciseId = "rdb_bench-press", sets = List(3) { PlannedSet.normal(60.0, 5) })), 90)),
    )

    /** A finished Lorroto workout of [routine], started at [start]. */
    fun workout(start: Instant = Instant.parse("2025-01-06T17:00:00Z")): CompletedWorkout = HistoryEditing.fromRoutine(routine, start)

    /** A model that loaded [data] from the store; the update check stays offline. */
    fun model(data: StoredData = StoredData()): AppModel = WorkoutKit.model(data)

    /** Runs the main looper until [done] holds; work on other threads posts back to it. */
    fun await(done: () -> Boolean) = WorkoutKit.await(done)
}
