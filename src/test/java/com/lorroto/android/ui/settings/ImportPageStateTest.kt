/*
 * Drives ImportPageState, the import page's state holder, through each CSV kind it accepts, using
 * one model throughout. A Strong-style export, a Hevy-style export and a measurement file are
 * loaded in turn. For each, the test checks the detected source or measurement preview, then the
 * import result and what the model stores. Loading and importing run in the background behind the
 * working flag, so each call is followed by waiting for it to clear. A second test feeds a file
 * with an unknown header and expects an error with nothing parsed or imported.
 */
package com.lorroto.android.ui.settings

import com.lorroto.android.AppModel
import com.lorroto.android.ui.settings.SettingsTestKit.await
import com.lorroto.android.ui.settings.SettingsTestKit.model
import com.lorroto.core.ImportChoice
import com.lorroto.core.ImportError
import com.lorroto.core.MeasurementSite
import com.lorroto.core.WorkoutSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportPageStateTest {
    /**
     * Two sets of one Push workout: the first names a known exercise, the second a name the
     * importer cannot match.
     */
    private val strong = """
        Date,Workout Name,Duration,Exercise Name,Set Order,Weight,Reps,Distance,Seconds,Notes,Workout Notes,RPE
        2024-03-01 18:00:00,Push,1h,Bench Press (Barbell),1,100,8,0,0,,,
        2024-03-01 18:00:00,Push,1h,Zercher Wobble,1,50,10,0,0,,,
    """.trimIndent()

    /**
     * Every Hevy cell is quoted, so the rows are built as strings and joined with newlines rather
     * than written as a raw block. It holds one Legs workout with one squat set.
     */
    private val hevy = listOf(
        "\"title\",\"start_time\",\"end_time\",\"description\",\"exercise_title\",\"superset_id\",\"exercise_notes\"," +
            "\"set_index\",\"set_type\",\"weight_kg\",\"reps\",\"distance_km\",\"duration_seconds\",\"rpe\"",
        "\"Legs\",\"2 Mar 2024, 18:00\",\"2 Mar 2024, 19:00\",\"\",\"Squat (Barbell)\",\"\",\"\",\"0\",\"normal\",\"80\",\"5\",\"\",\"\",\"\"",
    ).joinToString("\n")

    /**
     * Two days with weight, and a waist value only on the first, since the second row leaves that
     * cell empty. That gives three values: two weights and one waist.
     */
    private val measurements = """
        date,weight_kg,waist_cm
        2024-03-01,80.5,82
        2024-03-02,80.1,
    """.trimIndent()

    /** Loads [text] and waits for the page to have parsed it. */
    private fun ImportPageState.loaded(model: AppModel, text: String) = apply {
        // load returns before parsing ends, so the caller waits here until working is false.
        load(model, text)
        await { !working }
    }

    @Test
    fun eachCsvKindIsImportedThroughThePage() {
        val model = model()
        val state = ImportPageState()

        state.loaded(model, strong)
        assertEquals(WorkoutSource.STRONG, state.preview!!.source)
        // The unknown name becomes a custom exercise unless the user picks otherwise; skip it here.
        assertEquals(ImportChoice.Custom, state.mapping["Zercher Wobble"])
        // Overrides the default Custom choice so the unmatched row is dropped on import.
        state.mapping += "Zercher Wobble" to ImportChoice.Skip
        state.importWorkouts(model)
        await { !state.working }
        assertEquals("Imported 1 workout", state.result)
        // A finished import clears the preview, so the next load starts from nothing.
        assertNull(state.preview)

        state.loaded(model, hevy)
        assertEquals(WorkoutSource.HEVY, state.preview!!.source)
        state.importWorkouts(model)
        await { !state.working }

        // Sorting by start puts the 1 March Strong workout before the 2 March Hevy one.
        val workouts = model.current.workouts.sortedBy { it.startedAt }
        assertEquals(listOf(WorkoutSource.STRONG, WorkoutSource.HEVY), workouts.map { it.source })
        // The skipped exercise stayed out and was not created as a custom one.
        assertEquals(1, workouts[0].exercises.size)
        assertFalse(model.current.customExercises.any { it.name == "Zercher Wobble" })

        state.loaded(model, measurements)
        // A measurement file gives no workout preview; its rows go to measurementFile instead.
        assertNull(state.preview)
        assertEquals(3, state.measurementFile!!.fresh.size)
        state.importMeasurements(model)
        await { !state.working }
        // Three stored values: the two weights counted next, plus one waist.
        assertEquals(3, model.current.measurements.size)
        assertEquals(2, model.current.measurements.count { it.site == MeasurementSite.WEIGHT })
        // Loading the same file again finds nothing new.
        state.loaded(model, measurements)
        // fresh leaves out values the model already holds, so the same file yields none.
        assertEquals(0, state.measurementFile!!.fresh.size)
    }

    @Test
    fun aMalformedFileShowsItsErrorAndImportsNothing() {
        val model = model()
        // The header matches none of the known formats.
        val state = ImportPageState().loaded(model, "name,colour\nbench,red")
        assertEquals(ImportError.UnrecognizedFormat.message, state.error)
        assertNull(state.preview)
        assertNull(state.measurementFile)
        // With no preview loaded, importing adds no workouts.
        state.importWorkouts(model)
        assertEquals(0, model.current.workouts.size)
    }
}
