package com.lorroto.android.ui.settings

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.LorrotoStore
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.Tab
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HistoryEditing
import com.lorroto.core.PlannedSet
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.StoredData
import java.io.IOException
import java.time.Instant
import org.robolectric.Shadows.shadowOf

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
    fun model(data: StoredData = StoredData()): AppModel {
        LorrotoStore(app.filesDir).save(data)
        AppUpdateTestHooks.fetch = { throw IOException("offline in tests") }
        return AppModel(app).also { model -> await { model.data.value != null } }
    }

    /** Runs the main looper until [done] holds; work on other threads posts back to it. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
