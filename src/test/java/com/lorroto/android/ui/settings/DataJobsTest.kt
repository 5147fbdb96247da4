/*
 * Runs the Settings data jobs end to end: file imports, backup and restore, CSV exports, cleanup,
 * the Pro screen, Health Connect sync, the update notice and the external links. System screens
 * are answered by hand. pick takes the resumed activity's next for-result request and returns a
 * content Uri whose streams Robolectric maps onto a cache file, and answerAccess answers the
 * permission request. Health Connect and the release feed are served by stubs. Rows are pressed
 * through their semantics click action after scrolling. The tests wait with until on model state
 * or on screen nodes while saves finish.
 */
package com.lorroto.android.ui.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.lorroto.android.AppJobTest
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.settings.SettingsTestKit.routine
import com.lorroto.android.ui.settings.SettingsTestKit.workout
import com.lorroto.android.ui.workout.WorkoutKit
import com.lorroto.core.AppSettings
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.CleanupItem
import com.lorroto.core.ImportError
import com.lorroto.core.MeasurementCSV
import com.lorroto.core.MeasurementSite
import com.lorroto.core.MeasurementSource
import com.lorroto.core.ProPasses
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutImporter
import com.lorroto.core.WorkoutSource
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HealthConnectStub
import stubs.ReleaseStub

/** The import, backup, cleanup, Pro, Health Connect, update and legal jobs, run from the app's start. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest : AppJobTest() {
    /**
     * The release JSON the stub serves by default, kept so it can be restored after a test that
     * replaces it.
     */
    private val release = ReleaseStub.json
    private val past = AppSettings(onboardingCompleted = true)
    /**
     * The single resumed activity; single() throws unless exactly one is resumed.
     */
    private val activity: Activity get() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    @After
    fun serveTheDefaultRelease() {
        ReleaseStub.json = release
    }

    /** Scrolls the open list to [node]. */
    private fun scrollTo(node: SemanticsMatcher) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(node).let { compose.onNode(node) }

    /** Waits until [node] is on the screen, scrolling the open list to it if it is further down. */
    private fun show(node: SemanticsMatcher) = until {
        // Passes once the node exists or a scroll to it succeeds; runCatching turns a failed
        // scroll, such as before the list appears, into false for this round.
        compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() || runCatching { scrollTo(node) }.isSuccess
    }

    private fun tap(tag: String) {
        // The row's own click action: a tap's position can fall on a snackbar or a page sliding out.
        scrollTo(hasTestTag(tag)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Overwrites any earlier file of the same name, so repeated picks of import.csv read only the
     * latest text.
     */
    private fun file(name: String, text: String = "") = File(app.cacheDir, name).apply { writeText(text) }

    /** Answers the system file picker the page opened with [file], as the user choosing it does. */
    private fun pick(action: String, file: File) {
        val shadow = shadowOf(activity)
        // Taking the pending request removes it; its own intent goes back to receiveResult, so the
        // result reaches the launcher that asked.
        val request = shadow.nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document(file)))
        compose.waitForIdle()
    }

    /** [file] as the system picker hands it over: a content Uri whose streams read and write the file. */
    private fun document(file: File): Uri = Uri.parse("content://com.android.externalstorage.documents/document/${file.name}").also {
        // The shadow content resolver serves these suppliers' streams for the Uri, so the app's
        // reads and writes go to the cache file.
        shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
        shadowOf(app.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() }
    }

    /** Taps the export row [tag], saves to a new file and returns it once written. */
    private fun save(tag: String, name: String) = file(name).also {
        tap(tag)
        pick(Intent.ACTION_CREATE_DOCUMENT, it)
        until { it.length() > 0 }
    }

    /** Answers the permission screen the app opened: the user allows ([grant]) or denies all it asks for. */
    private fun answerAccess(grant: Boolean) {
        // The request starts asynchronously after the tap, so wait until one is pending.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val shadow = shadowOf(activity)
        val asked = shadow.nextStartedActivityForResult
        val names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // When allowed, each name is also granted in the package manager, so later permission
        // checks pass. The result carries one code per requested name in the standard permission
        // extras.
        if (grant) names.forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        compose.waitForIdle()
    }

    @Test
    fun strongHevyAndMeasurementFilesImportAfterTheMappingReviewAndAMalformedOneShowsItsError() = launch { model ->
        select(Tab.SETTINGS)
        tap("importData")
        // Each import reuses import.csv: tap the chooser, then answer the open-document picker
        // with the given text.
        fun choose(text: String) = tap("chooseImportFile").also { pick(Intent.ACTION_OPEN_DOCUMENT, file("import.csv", text)) }
        choose(STRONG)
        show(hasTestTag("importSummary"))
        // The unknown name is reviewed and skipped.
        tap("importRow-Zercher Wobble")
        compose.onNodeWithText(app.getString(R.string.skip)).performClick()
        // The STRONG file imports without the skipped exercise.
        tap("importWorkouts")
        show(hasTestTag("importResult"))
        choose(HEVY)
        show(hasText(app.getString(R.string.imported_from_hevy)))
        tap("importWorkouts")
        // After the reviewed file and the HEVY file, two workouts are stored.
        until { model.current.workouts.size == 2 }
        choose(MEASUREMENTS)
        show(hasTestTag("importMeasurementsSummary"))
        tap("importMeasurements")
        // The measurements fixture has two rows of weight and waist, the second with an empty
        // waist, giving three records.
        until { model.current.measurements.size == 3 }
        // Headers no importer knows give UnrecognizedFormat, shown in the error row.
        choose("name,colour\nbench,red")
        show(hasTestTag("importError"))
        compose.onNodeWithText(ImportError.UnrecognizedFormat.message, useUnmergedTree = true).assertExists()

        val workouts = model.current.workouts.sortedBy { it.startedAt }
        assertEquals(listOf(WorkoutSource.STRONG, WorkoutSource.HEVY), workouts.map { it.source })
        // The first import kept only the bench exercise, and no custom exercise was made for the
        // skipped name.
        assertEquals(1, workouts[0].exercises.size)
        assertFalse(model.current.customExercises.any { it.name == "Zercher Wobble" })
        assertEquals(2, model.current.measurements.count { it.site == MeasurementSite.WEIGHT })
    }

    @Test
    fun aBackupFileRestoresTheChangedLogAndTheCsvExportsReadBack() {
        val workout = workout()
        val weight = BodyMeasurement(site = MeasurementSite.WEIGHT, value = 80.5, date = Instant.parse("2025-01-02T08:00:00Z"))
        launch(StoredData(routines = listOf(routine), workouts = listOf(workout), measurements = listOf(weight), settings = past)) { model ->
            select(Tab.SETTINGS)
            tap("exportBackup")
            // The backup is written while the original log is present.
            val backup = save("shareBackup", "backup.json")
            // The log changes after the backup: workouts cleared and the routine renamed, so the
            // restore's effect can be seen.
            model.update { it.copy(workouts = emptyList(), routines = listOf(routine.copy(name = "Pull"))) }
            until { model.current.workouts.isEmpty() }
            // A file that is not a backup is refused.
            tap("restoreBackup")
            // A plain text file is offered first and must be refused.
            pick(Intent.ACTION_OPEN_DOCUMENT, file("notes.txt", "shopping list"))
            show(hasTestTag("restoreError"))
            tap("restoreBackup")
            pick(Intent.ACTION_OPEN_DOCUMENT, backup)
            show(hasTestTag("confirmRestore"))
            compose.onNodeWithTag("confirmRestore").performClick()
            show(hasTestTag("restoreResult"))
            // The restore brings back the workout and the original routine name.
            assertEquals(listOf(workout.id), model.current.workouts.map { it.id })
            assertEquals(listOf("Push"), model.current.routines.map { it.name })

            // The workouts CSV must read back through WorkoutImporter as one workout with the
            // original's name and three sets.
            val sheet = WorkoutImporter.parse(save("shareCSV", "workouts.csv").readText()).workouts.single()
            assertEquals(workout.name to 3, sheet.title to sheet.setCount)
            val measurements = MeasurementCSV.parse(save("shareMeasurementsCSV", "measurements.csv").readText())
            assertEquals(listOf(MeasurementSite.WEIGHT to 80.5), measurements.map { it.site to it.value })
        }
    }

    @Test
    fun cleanupDeletesImportedWorkoutsImportedMeasurementsAndRoutinesOnceConfirmed() {
        val logged = workout()
        // logged has the default source, while imported is tagged HEVY; the weight entry has the
        // default source, while the waist is marked IMPORTED.
        val imported = workout(Instant.parse("2025-01-03T17:00:00Z")).copy(source = WorkoutSource.HEVY)
        val day = Instant.parse("2025-01-02T08:00:00Z")
        val entered = BodyMeasurement(site = MeasurementSite.WEIGHT, value = 80.0, date = day)
        val waist = BodyMeasurement(site = MeasurementSite.WAIST, value = 82.0, date = day, source = MeasurementSource.IMPORTED)
        launch(StoredData(routines = listOf(routine), workouts = listOf(logged, imported), measurements = listOf(entered, waist), settings = past)) { model ->
            select(Tab.SETTINGS)
            tap("cleanupData")
            // Nothing chosen, nothing to delete.
            scrollTo(hasTestTag("cleanupDelete")).assertIsNotEnabled()
            // Ticks the three categories; logged workouts and entered measurements are not among
            // them.
            listOf(CleanupItem.IMPORTED_WORKOUTS, CleanupItem.IMPORTED_MEASUREMENTS, CleanupItem.ROUTINES).forEach { tap("cleanup-${it.name}") }
            tap("cleanupDelete")
            compose.onNodeWithTag("cleanupConfirm").performClick()
            // Routines emptying shows the delete ran; only the entries not tagged as imported
            // remain.
            until { model.current.routines.isEmpty() }
            assertEquals(listOf(logged.id), model.current.workouts.map { it.id })
            assertEquals(listOf(entered), model.current.measurements)
        }
    }

    // No valid pass exists and none may be made; an expired one can't be signed either, so the
    // screen is shown a well-formed, long-expired code that no issuer signed: refused as invalid.
    @Test
    fun aGatedFeatureLeadsToTheProScreenWhichRefusesAnUnsignedCodeAndListsWhatIsGated() = launch { model ->
        select(Tab.SETTINGS)
        // The AI coach row is gated: tapping it sets proPrompt to AI_COACH and opens the Pro
        // screen.
        tap("aiCoachPro")
        assertEquals(ProFeature.AI_COACH, model.proPrompt.value)
        compose.onNodeWithTag("enterTesterCode").performClick()
        show(hasTestTag("testerCode"))
        // The pass's middle segment: a small JSON body as unpadded URL-safe Base64.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"id":"abcdefghjk","iat":1,"exp":2}""".toByteArray())
        compose.onNodeWithTag("testerCode").performTextInput("${ProPasses.PREFIX}.$payload.AAAA")
        compose.onNodeWithTag("activateTesterCode").performClick()
        compose.onNodeWithText(app.getString(R.string.tester_code_invalid), useUnmergedTree = true).assertExists()
        // Nothing is activated, and the screen lists every ProFeature's title.
        assertFalse(model.isPro.value)
        assertNull(model.pro.pass.value)
        ProFeature.entries.forEach { scrollTo(hasText(app.getString(it.title))).assertExists() }
    }

    @Test
    fun healthConnectAccessReadsAStoredWeightAndAFinishedWorkoutIsWrittenAsASession() {
        // The stub starts empty; the weight is inserted through the client, so the sync has one
        // record to read.
        HealthConnectStub.install(app, emptyList())
        val client = HealthConnectClient.getOrCreate(app, HealthConnect.PROVIDER)
        runBlocking { client.insertRecords(listOf(WeightRecord(Instant.parse("2025-01-05T07:30:00Z"), ZoneOffset.UTC, Mass.kilograms(81.2), Metadata.manualEntry()))) }
        // Notifications were allowed before; only Health Connect access is asked for.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // data.active is non-null here, which the session title check relies on.
        val data = WorkoutKit.resting().copy(settings = past)
        launch(data) { model ->
            select(Tab.SETTINGS)
            tap("healthConnectRow")
            // Turning the sync on asks for access; denied, nothing is read.
            tap("healthBodySync")
            answerAccess(grant = false)
            // Denied: no measurements are read.
            assertEquals(emptyList<BodyMeasurement>(), model.current.measurements)
            tap("healthAllow")
            // healthAllow asks again; granted, the connected state appears and the stored weight
            // arrives.
            answerAccess(grant = true)
            show(hasTestTag("healthConnected"))
            until { model.current.measurements.isNotEmpty() }
            assertEquals(listOf(MeasurementSite.WEIGHT to 81.2), model.current.measurements.map { it.site to it.value })

            // Finishing and saving the active workout writes to Health Connect; the wait is for
            // the stub to hold three records in all.
            compose.onNodeWithTag("miniWorkoutBar").performClick()
            compose.onNodeWithTag("finishWorkout").performClick()
            compose.onNodeWithTag("saveWorkout").performClick()
            until { HealthConnectStub.records.size == 3 }
            // Exactly one exercise session exists, titled with the active workout's name.
            val session = runBlocking { client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.after(Instant.EPOCH))) }.records.single()
            assertEquals(data.active!!.name, session.title)
        }
    }

    @Test
    fun aNewerReleaseShowsItsNotesOnHomeAndOnceDismissedStaysAway() {
        // With the fetch hook cleared, the check reads the stub's JSON, here a release with one
        // English note.
        AppUpdateTestHooks.fetch = null
        ReleaseStub.json = """{"versionCode": 2, "versionName": "1.1", "releaseNotes": {"en": ["Faster sync."]}}"""
        launch {
            show(hasTestTag("appUpdate"))
            compose.onNodeWithTag("releaseNotes").performClick()
            // Each note line is shown after a bullet.
            compose.onNodeWithText("• Faster sync.").assertExists()
            compose.onNodeWithText(app.getString(R.string.close)).performClick()
            compose.onNodeWithTag("dismissUpdate").performClick()
            compose.onNodeWithTag("appUpdate").assertDoesNotExist()
        }
        // The next start checks again and still leaves the dismissed release out.
        launch { model ->
            runBlocking { model.updates.check() }
            compose.waitForIdle()
            assertNull(model.updates.available.value)
            compose.onNodeWithTag("appUpdate").assertDoesNotExist()
        }
    }

    @Test
    fun theSupportLinkAndTheLegalPagesOpenInTheBrowser() = launch {
        select(Tab.SETTINGS)
        // Clears earlier starts, so the next one read is the support link's.
        shadowOf(app).clearNextStartedActivities()
        scrollTo(hasText(app.getString(R.string.help_support))).performClick()
        // The help row opens the support page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://app.example/support", shadowOf(app).nextStartedActivity.let { it.action to it.dataString })
        tap("legalAndCredits")
        // Each legal row is tagged with its own link string, and tapping it views that link.
        for (link in listOf(Links.TERMS, Links.PRIVACY)) {
            tap(link)
            assertEquals(Intent.ACTION_VIEW to link, shadowOf(app).nextStartedActivity.let { it.action to it.dataString })
        }
    }

    private companion object {
        /**
         * One workout with two sets; the second exercise name is not in the library and so goes to
         * the mapping review.
         */
        val STRONG = """
            Date,Workout Name,Duration,Exercise Name,Set Order,Weight,Reps,Distance,Seconds,Notes,Workout Notes,RPE
            2024-03-01 18:00:00,Push,1h,Bench Press (Barbell),1,100,8,0,0,,,
            2024-03-01 18:00:00,Push,1h,Zercher Wobble,1,50,10,0,0,,,
        """.trimIndent()
        /**
         * One set in the other workout export layout: quoted fields with kg and km columns.
         */
        val HEVY = listOf(
            "\"title\",\"start_time\",\"end_time\",\"description\",\"exercise_title\",\"superset_id\",\"exercise_notes\"," +
                "\"set_index\",\"set_type\",\"weight_kg\",\"reps\",\"distance_km\",\"duration_seconds\",\"rpe\"",
            "\"Legs\",\"2 Mar 2024, 18:00\",\"2 Mar 2024, 19:00\",\"\",\"Squat (Barbell)\",\"\",\"\",\"0\",\"normal\",\"80\",\"5\",\"\",\"\",\"\"",
        ).joinToString("\n")
        /**
         * Two dated rows of weight and waist; the empty waist in the second row leaves three
         * records.
         */
        val MEASUREMENTS = "date,weight_kg,waist_cm\n2024-03-01,80.5,82\n2024-03-02,80.1,\n"
    }
}
