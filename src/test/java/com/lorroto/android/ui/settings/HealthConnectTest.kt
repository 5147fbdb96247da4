/*
 * Checks the Health Connect link against a stub provider, in both directions. The test installs
 * the stub with every permission and writes a weight through the client, as another app would. It
 * then syncs body data into a fresh model, expecting one new measurement and nothing the second
 * time. Finally it saves a workout and reads back the exercise session and active-calorie records
 * the app wrote, comparing them with the workout and the calorie estimate.
 */
package com.lorroto.android.ui.settings

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import com.lorroto.android.ui.settings.SettingsTestKit.app
import com.lorroto.android.ui.settings.SettingsTestKit.await
import com.lorroto.android.ui.settings.SettingsTestKit.model
import com.lorroto.android.ui.settings.SettingsTestKit.workout
import com.lorroto.core.AppSettings
import com.lorroto.core.CalorieEstimate
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import java.time.Instant
import java.time.ZoneOffset
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.HealthConnectStub

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    /**
     * A getter, so the client is looked up at each use; the test touches it only after the stub is
     * installed.
     */
    private val client get() = HealthConnectClient.getOrCreate(app, HealthConnect.PROVIDER)

    /**
     * Reads every record of [type] from the epoch onward, blocking until the client answers.
     */
    private fun <T : androidx.health.connect.client.records.Record> read(type: KClass<T>) =
        runBlocking { client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.after(Instant.EPOCH))).records }

    @Test
    fun aStoredWeightIsReadAndAFinishedWorkoutWritten() {
        // Installing must come first: the availability check and every client call below go to
        // this stub.
        HealthConnectStub.install(app, HealthConnect.allPermissions)
        assertEquals(HealthConnect.Availability.AVAILABLE, HealthConnect.availability(app))
        // Another app stored a weight in Health Connect.
        val weighed = Instant.parse("2025-01-05T07:30:00Z")
        runBlocking { client.insertRecords(listOf(WeightRecord(weighed, ZoneOffset.UTC, Mass.kilograms(81.2), Metadata.manualEntry()))) }

        // healthBodySync is the only setting given, which turns on reading body data for this
        // model.
        val model = model(StoredData(settings = AppSettings(healthBodySync = true)))
        // syncBody returns how many measurements it added, here the one 81.2 kg weight.
        assertEquals(1, runBlocking { HealthConnect.syncBody(model, app) })
        val weight = model.current.measurements.single()
        assertEquals(MeasurementSite.WEIGHT to 81.2, weight.site to weight.value)
        // Nothing new the second time.
        assertEquals(0, runBlocking { HealthConnect.syncBody(model, app) })

        val workout = workout()
        // The hook writes in the background, so the test polls until the stub holds three records,
        // the inserted weight among them.
        HealthHooks.workoutSaved(model, workout)
        await { HealthConnectStub.records.size == 3 }
        val session = read(ExerciseSessionRecord::class).single()
        // The session takes its title and start from the saved workout.
        assertEquals(workout.name to workout.startedAt, session.title to session.startTime)
        // No calories were logged, so the estimate for the latest body weight is written.
        assertEquals(
            CalorieEstimate.activeCalories(workout.duration, 81.2),
            read(ActiveCaloriesBurnedRecord::class).single().energy.inKilocalories,
            0.01,
        )
    }
}
