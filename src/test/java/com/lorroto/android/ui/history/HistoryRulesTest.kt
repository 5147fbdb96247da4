/*
 * Checks the free-tier rules behind the History screens without any UI: which workouts and
 * measurements fall inside the free window, how editing or deleting a measurement record rewrites
 * the stored log, and how a paid stats range is refused or downgraded. The tests that change data
 * build an AppModel over a store written to the app's files directory. They call the screen-level
 * functions directly, then run the main looper until the model's data shows the save. One now and
 * one zone, fixed per test instance, are passed everywhere, so every window edge is judged against
 * the same instant.
 */
package com.lorroto.android.ui.history

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.LorrotoStore
import com.lorroto.android.ProFeature
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyRecords
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.FreeTier
import com.lorroto.core.MeasurementRecord
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StatsRange
import com.lorroto.core.StoredData
import com.lorroto.core.TrainingStats
import com.lorroto.core.WeekCalendar
import com.lorroto.core.WeightUnit
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The free-tier windows, record edits and the stats range gate behind the History screens. */
@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    /**
     * Looked up on every access, after the test runner has created the application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Taken once, so visibleWorkouts, hiddenWorkoutCount and historyStart all judge the same
     * instant.
     */
    private val now = Instant.now()
    private val zone = zone()
    /**
     * recent lies three weeks back, inside the two-month free window, and old lies three months
     * back, outside it; both are shifted in the zone's calendar, not by a fixed number of seconds.
     */
    private val recent = workout(now.atZone(zone).minusWeeks(3).toInstant())
    private val old = workout(now.atZone(zone).minusMonths(3).toInstant())

    @Test
    fun freeHistoryShowsTheLastTwoMonthsAndCountsTheRest() {
        val all = listOf(recent, old)
        // Without Pro only recent survives, and the single dropped workout is what
        // hiddenWorkoutCount reports; with Pro the list comes back whole and in order.
        assertEquals(listOf(recent), FreeTier.visibleWorkouts(all, false, now, zone))
        assertEquals(1, FreeTier.hiddenWorkoutCount(all, false, now, zone))
        assertEquals(all, FreeTier.visibleWorkouts(all, true, now, zone))
    }

    @Test
    fun freeMeasurementsShowTheWindowAndLockDaysBeforeItsFirstDay() {
        // historyStart is the window's first instant; inside sits one minute after it and outside
        // a full day before.
        val start = FreeTier.historyStart(now, zone)
        val inside = BodyMeasurement(site = MeasurementSite.WAIST, value = 80.0, date = start.plusSeconds(60))
        val outside = BodyMeasurement(site = MeasurementSite.WAIST, value = 82.0, date = start.minusSeconds(86_400))
        assertEquals(listOf(inside), FreeTier.visibleMeasurements(listOf(outside, inside), false, now, zone))
        assertEquals(2, FreeTier.visibleMeasurements(listOf(outside, inside), true, now, zone).size)
        // The by-date list locks whole days: the window's first day stays open from midnight.
        val firstDay = start.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()
        // firstDay is midnight of the day holding start, which can be earlier than start itself;
        // one second before it falls on the previous day and is locked unless Pro.
        assertTrue(FreeTier.isMeasurementDayUnlocked(firstDay, false, now, zone))
        assertFalse(FreeTier.isMeasurementDayUnlocked(firstDay.minusSeconds(1), false, now, zone))
        assertTrue(FreeTier.isMeasurementDayUnlocked(firstDay.minusSeconds(1), true, now, zone))
    }

    @Test
    fun movingARecordOntoAnotherDayReplacesThatDaysValuesOfItsSites() {
        // Three days back, so both dayA and dayB (two days back) are past days.
        val dayA = LocalDate.now(zone).minusDays(3)
        val dayB = dayA.plusDays(1)
        val waistA = measurement(MeasurementSite.WAIST, 80.0, dayA)
        val waistB = measurement(MeasurementSite.WAIST, 85.0, dayB)
        val chestB = measurement(MeasurementSite.CHEST, 100.0, dayB)
        val model = model(StoredData(measurements = listOf(waistA, waistB, chestB)))
        val data = model.data.value!!
        // Only dayA's tape-kind records, here just waistA; waistB and chestB live on dayB.
        val entries = BodyRecords.entries(data.measurements, dayA, MeasurementRecord.Kind.TAPE, zone)
        // The dialog's state is passed as Compose state holders so the functions under test can
        // write back: draft and original hold per-site values, dayEpoch is the shown day and
        // draftEpoch the day the edit will be saved to.
        val draft = mutableStateMapOf<MeasurementSite, Double?>()
        val original = mutableStateMapOf<MeasurementSite, Double?>()
        val dayEpoch = mutableLongStateOf(dayA.toEpochDay())
        val draftEpoch = mutableLongStateOf(0L)
        val editing = mutableStateOf(false)

        // Starting an edit copies the entries into draft (only WAIST at 80.0, in kg), points
        // draftEpoch at the shown day and turns editing on.
        measurementRecordDialogStartEditing(draft, original, mutableStateListOf(), entries, WeightUnit.KG, dayEpoch, draftEpoch, editing)
        assertEquals(mapOf(MeasurementSite.WAIST to 80.0), draft.toMap())
        assertEquals(dayA.toEpochDay(), draftEpoch.longValue)
        assertTrue(editing.value)

        draft[MeasurementSite.WAIST] = 81.0
        draftEpoch.longValue = dayB.toEpochDay()
        // The save gets dayA as the record's old day and dayB as its new one.
        measurementRecordDialogSave(draft, model, entries, data, dayA, dayB, WeightUnit.KG, original, draftEpoch, dayEpoch, editing)
        // Three records go in; dayB's old waist (85.0) is replaced by the moved one, so two
        // remain.
        await { model.data.value!!.measurements.size == 2 }

        val saved = model.data.value!!.measurements
        val waist = saved.single { it.site == MeasurementSite.WAIST }
        // The moved record keeps waistA's id, not waistB's, and chestB, whose site was not in the
        // draft, survives untouched.
        assertEquals(waistA.id, waist.id)
        assertEquals(81.0, waist.value, 0.0)
        assertEquals(dayB, waist.date.atZone(zone).toLocalDate())
        assertTrue(chestB in saved)
        // The dialog follows the record to its new day and leaves edit mode.
        assertEquals(dayB.toEpochDay(), dayEpoch.longValue)
        assertFalse(editing.value)
    }

    @Test
    fun deletingARecordRemovesOnlyThatDaysEntriesOfItsKind() {
        // Two days back, so the day after is still in the past.
        val day = LocalDate.now(zone).minusDays(2)
        val waist = measurement(MeasurementSite.WAIST, 80.0, day)
        val weight = measurement(MeasurementSite.WEIGHT, 75.0, day)
        val laterWaist = measurement(MeasurementSite.WAIST, 79.0, day.plusDays(1))
        val model = model(StoredData(measurements = listOf(waist, weight, laterWaist)))

        // The day's TAPE entries are the waist alone; the weight on the same day is another kind
        // and laterWaist another day, so both stay.
        deleteRecordedMeasurements(model, BodyRecords.entries(model.data.value!!.measurements, day, MeasurementRecord.Kind.TAPE, zone))
        await { model.data.value!!.measurements.size == 2 }
        assertEquals(setOf(weight, laterWaist), model.data.value!!.measurements.toSet())
    }

    @Test
    fun freeUsersNeitherPickNorKeepAPaidStatsRange() {
        val model = model(StoredData(workouts = listOf(recent, old)))
        val prefs = HistoryPrefs(app)

        // The refused YEAR1 pick leaves the stored range at MONTHS2 and sets a STATS prompt;
        // dismissPro clears it before the allowed WEEKS4 pick.
        pickStatsRange(model, prefs, StatsRange.YEAR1)
        assertEquals(StatsRange.MONTHS2, prefs.statsRange.value)
        assertEquals(ProFeature.STATS, model.proPrompt.value)
        model.dismissPro()
        pickStatsRange(model, prefs, StatsRange.WEEKS4)
        assertEquals(StatsRange.WEEKS4, prefs.statsRange.value)
        assertNull(model.proPrompt.value)

        // A paid range stored earlier falls back to the free two months on the dashboard.
        val calendar = WeekCalendar(zone)
        // Given the stored YEAR1 and isPro false, dashboard answers MONTHS2 with only recent; with
        // true it keeps YEAR1 and both workouts.
        val free = TrainingStats.dashboard(StatsRange.YEAR1, false, listOf(recent, old), now, calendar, model.library.lookup)
        assertEquals(StatsRange.MONTHS2, free.range)
        assertEquals(listOf(recent), free.workouts)
        val pro = TrainingStats.dashboard(StatsRange.YEAR1, true, listOf(recent, old), now, calendar, model.library.lookup)
        assertEquals(StatsRange.YEAR1, pro.range)
        assertEquals(2, pro.workouts.size)
    }

    /**
     * One hour long with no blocks: only its start time matters to these rules.
     */
    private fun workout(start: Instant) =
        CompletedWorkout(name = "Push", startedAt = start, endedAt = start.plusSeconds(3_600), blocks = emptyList())

    /**
     * Recorded at 08:00 local time, so converting back with the same zone gives the same date.
     */
    private fun measurement(site: MeasurementSite, value: Double, day: LocalDate) =
        BodyMeasurement(site = site, value = value, date = day.atTime(8, 0).atZone(zone).toInstant())

    /** A model that loaded [data] from the store; the update check stays offline. */
    private fun model(data: StoredData): AppModel {
        // Written before the model is built, so AppModel's load finds it.
        LorrotoStore(app.filesDir).save(data)
        // Replaces the update fetch with one that throws, so the model's update check fails at
        // once.
        AppUpdateTestHooks.fetch = { throw IOException("offline in tests") }
        // The load is asynchronous; returning only once data is non-null lets the tests read
        // data.value!! directly.
        return AppModel(app).also { model -> await { model.data.value != null } }
    }

    /** Runs the main looper until [done] holds; saves on the IO threads post back to it. */
    private fun await(done: () -> Boolean) {
        // Ten-second ceiling; past it, check throws IllegalStateException with "Timed out
        // waiting".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            // idle() runs what has been posted to the main looper so far; the short sleep gives
            // the IO threads time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
