/*
 * Reads the built resources under Robolectric with a plain Application. It checks that string and
 * plural ids stay fixed and that formatted and quantity strings come out as expected. It also
 * checks that the bundled exercises.json seed, decoded through ExerciseSeed into an
 * ExerciseLibrary, holds every exercise id the code names.
 */
package com.lorroto.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.ExerciseSeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resources aapt builds, read the way the app reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun stringsAndPluralsKeepTheCommittedIds() {
        val res = context.resources
        // The ids the committed R.java gives (public.xml pins them).
        assertEquals(2131690909, R.string.you)
        assertEquals(2131558461, R.plurals.n_sets)
        assertEquals("You", res.getString(R.string.you))
        assertEquals("Version 1.2", res.getString(R.string.version_x, "1.2"))
        // Quantity 1 selects the singular form and 3 the plural. The count is passed twice: once
        // to choose the form and once as the format argument.
        assertEquals("1 set", res.getQuantityString(R.plurals.n_sets, 1, 1))
        assertEquals("3 sets", res.getQuantityString(R.plurals.n_sets, 3, 3))
        // Core strings carry their CoreStringIds key as text.
        assertEquals("120 kcal", res.getString(R.string.core_x_kcal, "120"))
        // One of the strings the committed R.java lacked.
        assertEquals("Lorroto Pro", res.getString(R.string.pro_title))
    }

    @Test
    fun seedHoldsEveryExerciseTheCodeNames() {
        val json = context.assets.open("exercises.json").bufferedReader().use { it.readText() }
        val library = ExerciseLibrary.fromSeed(ExerciseSeed.decode(json))
        // Named by RoutineTemplates, ExerciseMatcher, DemoAICoach and the import tests.
        val named = """
            back-extension barbell-curl barbell-row bench-press bent-over-db-row bicep-curl cable-fly
            cable-lateral-raise captains-chair-knee-raise chest-press-machine chest-supported-machine-row
            chin-ups db-bench-press dead-bug deadlift decline-crunch dips dumbbell-calf-raise
            dumbbell-reverse-fly dumbbell-romanian-deadlift dumbbell-shoulder-press elliptical-trainer
            face-pull goblet-squat hammer-curl hanging-leg-raise hip-abduction hip-adduction hip-thrust
            incline-bench-press incline-db-curl incline-db-press lat-pulldown lateral-raise leg-curl
            leg-extension leg-press lying-leg-raise machine-back-extension machine-calf-raise ohp
            overhead-tricep-extension pec-deck plank plate-loaded-glute-drive pull-up push-up
            romanian-deadlift seated-cable-row seated-leg-curl single-leg-calf-raise
            smith-machine-decline-bench-press smith-machine-squat squat treadmill tricep-pushdown
        """.trim().split(Regex("\\s+")).map { "rdb_$it" }
        // Checks the word list itself, since a dropped or merged word in the raw string changes
        // the count. Each word carries the rdb_ prefix that library ids use.
        assertEquals(56, named.size)
        // Every miss is collected, so one failure message lists all the absent ids.
        val missing = named.filter { library[it] == null }
        assertTrue("not in exercises.json: $missing", missing.isEmpty())
        // Spot-checks that a found id also carries its display name from the seed.
        assertEquals("Barbell Bench Press", library["rdb_bench-press"]?.name)
    }
}
