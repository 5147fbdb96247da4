package com.lorroto.android.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.edit
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy

import com.lorroto.android.AppModel
import com.lorroto.core.CalorieEstimate
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.HealthBodyMerge
import com.lorroto.core.HealthBodySample
import com.lorroto.core.MeasurementSite

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The bridge to Android's Health Connect: it reads body data (weight + body
 * fat) that the user keeps in Health Connect into Lorroto's measurement history,
 * and saves the user's own completed workouts back to it.
 */
object HealthConnect {

    /** Package of the Health Connect provider. */
    const val PROVIDER = "com.google.android.apps.healthdata"

    private const val TAG = "LorrotoHealth"
    private const val PREFS = "lorroto.health"
    private const val SYNCED_IDS = "syncedMeasurementIds"

    val bodyPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class)
    )
    val workoutPermissions: Set<String> = setOf(
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class)
    )
    val allPermissions: Set<String> = bodyPermissions + workoutPermissions

    enum class Availability { AVAILABLE, NEEDS_UPDATE, UNAVAILABLE }

    fun availability(context: Context): Availability =
        when (HealthConnectClient.getSdkStatus(context, PROVIDER)) {
            HealthConnectClient.SDK_AVAILABLE -> Availability.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Availability.NEEDS_UPDATE
            else -> Availability.UNAVAILABLE
        }

    /** The "get Health Connect" deep link into the Play Store app, opening onboarding. */
    fun installIntent(): Intent = Intent(Intent.ACTION_VIEW).apply {
        // With the package set, only the Play Store app can resolve this intent.
        setPackage("com.android.vending")
        data = Uri.parse(
            "market://details?id=com.google.android.apps.healthdata" +
                "&url=healthconnect%3A%2F%2Fonboarding"
        )
        putExtra("overlay", true)
        putExtra("callerId", "com.lorroto")
    }

    /** The bare Play Store listing as a plain https web URL. */
    fun installWebIntent(): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
    )

    /** Asks Health Connect itself for its manage-data screen; falls back to its
     *  settings screen when that fails. */
    fun manageIntent(context: Context): Intent =
        runCatching { HealthConnectClient.getHealthConnectManageDataIntent(context, PROVIDER) }
            .getOrElse { Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS) }

    /** Which permissions the user currently holds. Empty when HC is unusable. */
    suspend fun granted(context: Context): Set<String> {
        // getOrCreate is only reached once the SDK reports it is available.
        if (availability(context) != Availability.AVAILABLE) return emptySet()
        return runCatching {
            HealthConnectClient.getOrCreate(context, PROVIDER)
                .permissionController.getGrantedPermissions()
        }.getOrElse {
            // A failure looks the same as having no grants.
            Log.w(TAG, "Couldn't read Health Connect permissions", it)
            emptySet()
        }
    }

    /** Everything readable from Health Connect, mapped into body samples. */
    private suspend fun readBody(
        client: HealthConnectClient,
        granted: Set<String>
    ): List<HealthBodySample> {
        // Weight samples come first, then body fat samples.
        val samples = mutableListOf<HealthBodySample>()
        if (HealthPermission.getReadPermission(WeightRecord::class) in granted) {
            for (r in readAll(client, WeightRecord::class)) {
                samples += HealthBodySample(
                    r.metadata.id, MeasurementSite.WEIGHT, r.weight.inKilograms, r.time
                )
            }
        }
        if (HealthPermission.getReadPermission(BodyFatRecord::class) in granted) {
            for (r in readAll(client, BodyFatRecord::class)) {
                samples += HealthBodySample(
                    r.metadata.id, MeasurementSite.BODY_FAT, r.percentage.value, r.time
                )
            }
        }
        return samples
    }

    /** Full history since the epoch, paged. */
    private suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        type: KClass<T>
    ): List<T> {
        val all = mutableListOf<T>()
        var pageToken: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = TimeRangeFilter.after(Instant.EPOCH),
                    pageSize = 1000,
                    pageToken = pageToken
                )
            )
            all += response.records
            pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty())
        return all
    }

    /** Guards against overlapping syncs. */
    private val syncing = AtomicBoolean(false)

    /**
     * Pulls body data from Health Connect into Lorroto's measurement history.
     * Silent and non-fatal: it only runs with permission already granted,
     * and any failure is logged, not surfaced.
     *
     * Returns the number of measurements added.
     */
    suspend fun syncBody(model: AppModel, context: Context): Int {
        // The application context is used across the suspension points instead of the caller's
        // context.
        val app = context.applicationContext
        // The Settings toggle is the contract: off means not even READ.
        if (!model.loaded().settings.healthBodySync) return 0
        if (availability(app) != Availability.AVAILABLE) return 0
        // Only one sync runs at a time; an overlapping call returns 0. The flag is set here, and
        // every return inside the try goes through the finally that clears it.
        if (!syncing.compareAndSet(false, true)) return 0
        return try {
            val client = HealthConnectClient.getOrCreate(app, PROVIDER)
            val granted = client.permissionController.getGrantedPermissions()
            // One body permission is enough. readBody reads only the types that were granted.
            if (bodyPermissions.none { it in granted }) return 0

            val samples = readBody(client, granted)
            val incoming = HealthBodyMerge.measurements(samples, ZoneId.systemDefault())
            if (incoming.isEmpty()) return 0

            // The first getSharedPreferences call may load the file from disk, so it runs on the
            // IO dispatcher.
            val prefs = withContext(Dispatchers.IO) {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            }
            val imported = withContext(Dispatchers.IO) {
                // The set is copied because the instance SharedPreferences returns must not be
                // modified.
                prefs.getStringSet(SYNCED_IDS, emptySet())?.toSet() ?: emptySet()
            }
            // Stays empty when the re-check inside the commit skips the merge, so the preferences
            // below are left unchanged.
            var added = emptyList<String>()
            // Merge inside the commit, together with the toggle check.
            withContext(Dispatchers.Default) {
                model.commit { state ->
                    // Re-check inside the commit: if the sync just turned off, miss this round.
                    if (!state.settings.healthBodySync) return@commit state
                    val result = HealthBodyMerge.merge(
                        state.measurements, incoming, imported, ZoneId.systemDefault()
                    )
                    added = result.added.map { it.id }
                    if (result.changed) state.copy(measurements = result.measurements) else state
                }
            } ?: return 0
            if (added.isNotEmpty()) {
                // Remember only what was committed.
                prefs.edit { putStringSet(SYNCED_IDS, imported + added) }
            }
            added.size
        } catch (e: Exception) {
            Log.w(TAG, "Health Connect body sync failed", e)
            0
        } finally {
            syncing.set(false)
        }
    }

    /**
     * Writes one finished workout to Health Connect as an exercise session plus an
     * active-calories record (the workout's own figure when there is one, the
     * estimate otherwise — see [com.lorroto.core.CalorieEstimate]). Silent and
     * non-fatal: failures are only logged.
     */
    suspend fun writeWorkout(context: Context, workout: CompletedWorkout, bodyWeightKg: Double?) {
        val app = context.applicationContext
        // Workouts without blocks are never written.
        if (workout.blocks.isEmpty()) return
        if (availability(app) != Availability.AVAILABLE) return
        try {
            val client = HealthConnectClient.getOrCreate(app, PROVIDER)
            val granted = client.permissionController.getGrantedPermissions()
            // The session write permission is required. The calories permission is optional.
            if (HealthPermission.getWritePermission(ExerciseSessionRecord::class) !in granted) {
                return
            }

            val start = workout.startedAt
            // Never write a zero-length session: a workout ended in the same tick
            // it began gets one minute.
            val end = if (workout.endedAt.isAfter(start)) workout.endedAt
                      else start.plusSeconds(60)
            val zone = ZoneId.systemDefault().rules
            val device = Device(
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                type = Device.TYPE_PHONE
            )
            val now = System.currentTimeMillis()
            // Client record IDs are "lorroto-workout-<id>" and "lorroto-energy-<id>", so the two
            // records stay distinct. The current time is passed as the client record version.
            fun meta(suffix: String) = Metadata.activelyRecorded(
                device, "lorroto-$suffix-${workout.id}", now
            )

            val records = buildList {
                add(
                    ExerciseSessionRecord(
                        startTime = start,
                        startZoneOffset = zone.getOffset(start),
                        endTime = end,
                        endZoneOffset = zone.getOffset(end),
                        exerciseType = 70,
                        title = workout.name,
                        notes = workout.notes,
                        metadata = meta("workout")
                    )
                )
                // Calories: the workout's own figure when there is one, the
                // estimate otherwise.
                val kcal = workout.activeCalories
                    ?: CalorieEstimate.activeCalories(workout.duration, bodyWeightKg)
                // The session is written even when the calories record is skipped for a zero or
                // negative figure or a missing permission.
                if (kcal > 0 &&
                    HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class) in granted
                ) {
                    add(
                        ActiveCaloriesBurnedRecord(
                            startTime = start,
                            startZoneOffset = zone.getOffset(start),
                            endTime = end,
                            endZoneOffset = zone.getOffset(end),
                            energy = Energy.kilocalories(kcal),
                            metadata = meta("energy")
                        )
                    )
                }
            }
            client.insertRecords(records)
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't save the workout to Health Connect", e)
        }
    }
}
