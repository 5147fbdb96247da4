package com.lorroto.android.ui.workout

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.LorrotoStore
import com.lorroto.core.AppSettings
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.ExerciseSeed
import com.lorroto.core.PlannedSet
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutSession
import com.lorroto.core.completeSet
import java.io.IOException
import java.time.Instant
import org.robolectric.Shadows.shadowOf

/** Builders and waits shared by the workout tests. */
internal object WorkoutKit {
    const val BENCH = "rdb_bench-press"
    const val FLY = "rdb_pec-deck"

    val app: Application get() = ApplicationProvider.getApplicationContext()

    val library: ExerciseLibrary by lazy {
        ExerciseLibrary.fromSeed(app.assets.open("exercises.json").bufferedReader().use { ExerciseSeed.decode(it.readText()) })
    }

    val name: (String) -> String = { library.get(it)?.name ?: "" }

    /** One block per exercise, three sets of 60 kg × 5, 90 s rest. */
    fun routine(vararg ids: String): Routine = Routine(
        name = "Push",
        blocks = ids.map { RoutineBlock.create(listOf(RoutineExercise(exerciseId = it, sets = List(3) { PlannedSet.normal(60.0, 5) })), 90) },
    )

    /** A workout of bench then fly, opened at [at], lifting the first set. */
    fun data(at: Instant = Instant.now(), settings: AppSettings = AppSettings()): StoredData {
        val routine = routine(BENCH, FLY)
        val data = StoredData(routines = listOf(routine), settings = settings)
        return data.copy(active = WorkoutController.start(data, routine, library.lookup, at))
    }

    /** As [data], with the first set done at [at] and its 90 s rest running. */
    fun resting(at: Instant = Instant.now()): StoredData =
        data(at).let { it.copy(active = it.active!!.completeSet(at = at).session) }

    fun store() = LorrotoStore(app.filesDir)

    /** A model that loaded [data] from the store; the update check stays offline. */
    fun model(data: StoredData): AppModel {
        store().save(data)
        AppUpdateTestHooks.fetch = { throw IOException("offline in tests") }
        return AppModel(app).also { model -> await { model.data.value != null } }
    }

    val AppModel.active: WorkoutSession get() = data.value!!.active!!

    /** Runs the main looper until [done] holds; work on the IO threads posts back to it. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
