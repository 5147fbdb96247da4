/*
 * Runs the app's AI coach jobs end to end on an AppModel under Robolectric. Each test calls a
 * dialog-start function directly with MutableState holders, then polls the main looper until the
 * phase or error state settles. It then applies the returned changes with ReviewChanges and saves
 * them through RoutineList.saving. setUp installs the release and AI stubs, points the coach hook
 * at an APIAICoach with a fixed pass string, and signs in. It also replaces the seeded data with
 * two routines and sixteen workouts, which the tests read through data. The last test walks the
 * failure cases in order: Pro prompt, missing pass, signed out, and an answer the client rejects.
 */
package com.lorroto.android.ui.ai

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lorroto.android.AppModel
import com.lorroto.android.AppUpdateTestHooks
import com.lorroto.android.ProFeature
import com.lorroto.android.ui.social.entraAuth
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Equipment
import com.lorroto.core.Muscle
import com.lorroto.core.PlannedSet
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.RoutineExercise
import com.lorroto.core.RoutineList
import com.lorroto.core.SessionBlock
import com.lorroto.core.SessionExercise
import com.lorroto.core.SessionSet
import com.lorroto.core.SetTarget
import com.lorroto.core.SetType
import com.lorroto.core.StoredData
import com.lorroto.core.TrainingAnalysis
import com.lorroto.core.WeightUnit
import com.lorroto.core.ai.APIAICoach
import com.lorroto.core.ai.ExerciseAnswer
import com.lorroto.core.ai.ReviewChanges
import com.lorroto.core.ai.ReviewWeights
import com.lorroto.core.ai.RoutineChange
import com.microsoft.identity.nativeauth.NativeAuthStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AIStub
import stubs.ReleaseStub
import stubs.StubResponse
import stubs.StubServer

/**
 * The four AI jobs from the app's own data against the AI stand-in, run behind the Pro gate: the
 * app's sign-in (signed in through its stand-in) and a pass string given to APIAICoach.
 */
@RunWith(RobolectricTestRunner::class)
class AICoachTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * SupervisorJob keeps one failing job launched on this scope from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var model: AppModel
    private lateinit var data: StoredData

    /**
     * push plans 3 + 2 + 2 = 7 sets, because only the first block gets three; legs plans 3 + 2 =
     * 5.
     */
    private val push = routine("Push", "rdb_bench-press" to 60.0, "rdb_ohp" to 30.0, "rdb_lateral-raise" to 8.0)
    private val legs = routine("Legs", "rdb_squat" to 80.0, "rdb_romanian-deadlift" to 60.0)

    @Before
    fun setUp() {
        AppUpdateTestHooks.releaseUrl = ReleaseStub.install()
        AICoachTestHooks.reset()
        AICoachTestHooks.baseUrl = AIStub.install()
        // Every coach the app creates shares the app's sign-in and gets the same pass string.
        AICoachTestHooks.coach = { APIAICoach(AICoachTestHooks.baseUrl, entraAuth(it), { "tester pass" }) }
        signIn()
        model = AppModel(app)
        // Waits for the first load so that update has data to change.
        settle { model.data.value }
        // Sixteen workouts over the last eight weeks, the two routines in turn, with rising weights.
        val now = model.now()
        // Workout i starts 52 − 3i days before now, from 52 down to 7 days. Workouts alternate
        // between push and legs, with weights scaled by 1 + 0.02i, up to 1.30 for the last.
        val workouts = (0 until 16).map { i ->
            val routine = if (i % 2 == 0) push else legs
            workout(routine, now.minus(Duration.ofDays(52L - i * 3)), 1 + i * 0.02)
        }
        // update is asynchronous, so the next line waits until the stored routines equal push and
        // legs before capturing data.
        model.update { it.copy(routines = listOf(push, legs), workouts = workouts) }
        // The update replaces the sample routine a first start brings.
        data = settle { model.data.value?.takeIf { it.routines == listOf(push, legs) } }
    }

    @After
    fun tearDown() {
        AICoachTestHooks.reset()
        runBlocking { entraAuth(app).signOut() }
    }

    @Test
    fun routineReviewUpdatesTheRoutine() {
        val phase = mutableStateOf<ReviewPhase>(ReviewPhase.Asking)
        val weights = mutableStateOf(emptyMap<String, Double>())
        val changes = mutableStateOf(emptyList<RoutineChange>())
        val selected = mutableStateOf(emptySet<Int>())
        // The context is built from the same routines, workouts and library the job uses, with
        // push as the routine being studied.
        val context = TrainingAnalysis.context(push, data.routines, data.workouts, model.library.lookup, model.now())
        val job = mutableStateOf<Job?>(null)
        // Most arguments are dialog state that is only passed through; afterwards the test reads
        // phase, weights, changes and selected.
        routineReviewDialogStart(
            scope, phase, data, push, context, model, mutableStateOf("muscle"), mutableIntStateOf(45),
            mutableStateOf(""), weights, changes, selected, mutableStateOf(emptySet()), job,
        )
        val review = settle { phase.value as? ReviewPhase.Result }.review
        assertTrue(review.summary.startsWith("Push: 3 exercises, 7 working sets"))
        // "muscle" adds a set to the exercises with fewer than four.
        assertEquals(listOf(RoutineChange.Kind.SETS, RoutineChange.Kind.SETS), changes.value.map { it.kind })
        // Both proposed changes start selected.
        assertEquals(setOf(0, 1), selected.value)
        // Applies the changes using the weights the job filled in; the lambda gives null for any
        // id and rep count it has no weight for.
        val updated = ReviewChanges.apply(changes.value, push, model.library.lookup, model.now()) { id, reps -> weights.value[ReviewWeights.key(id, reps)] }
        save(updated)
        // 7 planned sets plus one more in each of two blocks makes 9. Polling for 9 waits out the
        // asynchronous save.
        val saved = settle { model.current.routines.first { it.id == push.id }.takeIf { it.setCount == 9 } }
        assertEquals(listOf(4, 3, 2), saved.blocks.map { it.exercises[0].sets.size })
    }

    @Test
    fun progressReviewUpdatesSeveralRoutines() {
        val phase = mutableStateOf<ProgressPhase>(ProgressPhase.Asking)
        val keys = mutableStateOf(emptyMap<String, String>())
        val changes = mutableStateOf(emptyMap<String, List<RoutineChange>>())
        val weights = mutableStateOf(emptyMap<String, Map<String, Double>>())
        // The 8 matches the "8 weeks" the summary reports. keys maps each change key to a routine
        // id.
        start(
            scope, phase, model, 8, data, mutableStateOf("strength"), mutableStateOf("Feeling good"), keys, changes,
            mutableStateOf(emptySet()), mutableStateOf(emptySet()), weights, mutableStateOf(null),
        )
        val review = settle { phase.value as? ProgressPhase.Result }.review
        assertTrue(review.summary, review.summary.startsWith("16 workouts in 8 weeks"))
        assertTrue(review.wins.any { it.startsWith("Barbell Bench Press") })
        // Every change key resolves through keys to a routine, and both routines receive changes.
        assertEquals(setOf(push.id, legs.id), changes.value.keys.map { keys.value.getValue(it) }.toSet())
        val updated = changes.value.map { (key, list) ->
            val routine = data.routines.first { it.id == keys.value[key] }
            ReviewChanges.apply(list, routine, model.library.lookup, model.now()) { id, reps -> weights.value[key]?.get(ReviewWeights.key(id, reps)) }
        }
        save(*updated.toTypedArray())
        // The two routines start with 12 sets, so 14 followed by 8 and 6 means push went from 7 to
        // 8 and legs from 5 to 6.
        val saved = settle { model.current.routines.takeIf { r -> r.sumOf { it.setCount } == 14 } }
        assertEquals(listOf(8, 6), saved.map { it.setCount })
    }

    @Test
    fun exerciseQuestionReplacesTheExercise() {
        val target = Target(push, push.blocks[0].exercises[0], 1)
        val exchanges = mutableStateOf(emptyList<Exchange>())
        val error = mutableStateOf<String?>(null)
        askCoach(target, exchanges, error, "Can I swap this for something easier on my shoulders?")
        val answer = settle { exchanges.value.firstOrNull() }.response
        assertEquals(null, error.value)
        // The answer must name the exercise and quote the 3 working sets that push plans for it.
        assertTrue(answer.answer, answer.answer.contains("Barbell Bench Press") && answer.answer.contains("In Push you do 3 working sets"))
        val alternative = answer.alternatives.first()
        // The replacement's starting weights come from model.startingWeight, not from anything the
        // job returned.
        val replaced = ReviewChanges.replacingExercise(
            target.item.id, model.current.routines.first { it.id == push.id }, "rdb_bench-press", alternative.exerciseId,
            model.library.lookup, model.now(),
        ) { id, reps -> model.startingWeight(id, reps) }
        save(replaced)
        // Polls until the first exercise is no longer bench press.
        val saved = settle { model.current.routines.first { it.id == push.id }.takeIf { it.exerciseIds[0] != "rdb_bench-press" } }
        assertEquals(alternative.exerciseId, saved.exerciseIds[0])
        assertEquals(listOf(Muscle.CHEST), model.exercise(alternative.exerciseId)?.primaryMuscles)
    }

    @Test
    fun planCreatesRoutines() {
        val phase = mutableStateOf<PlanPhase>(PlanPhase.Asking)
        val progression = mutableStateOf(data.settings.progression)
        val reason = mutableStateOf<String?>(null)
        aiPlanDialogPlan(
            model, data, WeightUnit.KG, scope, mutableStateOf("muscle"), mutableStateOf("intermediate"),
            mutableIntStateOf(3), mutableIntStateOf(40), mutableStateOf(setOf(Equipment.DUMBBELL)), mutableStateOf(setOf(Muscle.CHEST)),
            mutableStateOf(setOf("knees")), mutableStateOf(""), mutableStateOf(true), progression, phase, reason, mutableStateOf(null),
        )
        // A day count of 3 yields the three routines Day 1 to Day 3.
        val preview = settle { phase.value as? PlanPhase.Preview }
        assertEquals(listOf("Day 1", "Day 2", "Day 3"), preview.routines.map { it.name })
        // Chest first, only dumbbell and bodyweight exercises, four a day.
        assertEquals(listOf(Muscle.CHEST), model.exercise(preview.routines[0].exerciseIds[0])?.primaryMuscles)
        // A null equipment value is allowed alongside dumbbell and bodyweight.
        assertTrue(preview.routines.all { r -> r.exerciseIds.size == 4 && r.exerciseIds.all { model.exercise(it)?.equipment in setOf(Equipment.DUMBBELL, Equipment.BODY_ONLY, null) } })
        // The job also writes into progression, setting the dumbbell step to 2.0.
        assertEquals(2.0, progression.value.steps["dumbbell"])
        assertTrue(reason.value != null)
        save(*preview.routines.toTypedArray())
        // The two existing routines plus the three planned ones make 5.
        assertEquals(5, settle { model.current.routines.takeIf { it.size == 5 } }.size)
    }

    @Test
    fun missingSignInProOrAValidAnswerEndsInItsError() {
        val target = Target(push, push.blocks[0].exercises[0], 1)
        val exchanges = mutableStateOf(emptyList<Exchange>())
        val error = mutableStateOf<String?>(null)
        val signIn = mutableStateOf(false)
        // Without Pro the job stops at the Pro prompt and sends nothing.
        askCoach(target, exchanges, error, "Is this safe?", requirePro = model::requirePro)
        assertEquals(ProFeature.AI_COACH, model.proPrompt.value)
        // The app's own coach: its pass comes from ProAccess, which holds none.
        AICoachTestHooks.reset()
        askCoach(target, exchanges, error, "Is this safe?", signIn = signIn)
        assertEquals("The AI coach is part of Lorroto Pro.", settle { error.value })
        // The Pro error comes before any sign-in check, so no sign-in is requested.
        assertFalse(signIn.value)
        // Signed out, the sign-in error comes first and asks for signing in.
        runBlocking { entraAuth(app).signOut() }
        AICoachTestHooks.reset()
        // Restores the fixed-pass coach, so the only thing missing is the sign-in.
        AICoachTestHooks.coach = { APIAICoach(AICoachTestHooks.baseUrl, entraAuth(it), { "tester pass" }) }
        // Clearing the error makes settle wait for the new error instead of returning the old one.
        error.value = null
        askCoach(target, exchanges, error, "Is this safe?", signIn = signIn)
        assertEquals("Sign in to use the AI coach.", settle { error.value })
        assertTrue(signIn.value)
        // An answer that offers the asked exercise itself fails the client's validation.
        signIn()
        // Overrides the exercise-question route so that the only alternative offered is the asked
        // exercise itself.
        StubServer.route("/ai/exercise-question") {
            StubResponse(200, """{"answer": "Try this.", "alternatives": [{"exerciseId": "rdb_bench-press", "reason": "Same.", "tradeoff": "None."}]}""")
        }
        error.value = null
        askCoach(target, exchanges, error, "Is this safe?")
        assertEquals(ExerciseAnswer.invalidMessage(), settle { error.value })
        // A rejected answer adds no exchange.
        assertTrue(exchanges.value.isEmpty())
    }

    /**
     * Every question here is about bench press, with barbell and dumbbell available. requirePro
     * passes unless a test overrides it.
     */
    private fun askCoach(
        target: Target,
        exchanges: MutableState<List<Exchange>>,
        error: MutableState<String?>,
        question: String,
        requirePro: (ProFeature) -> Boolean = { true },
        signIn: MutableState<Boolean> = mutableStateOf(false),
    ) = ask(
        requirePro, "rdb_bench-press", target, data, model, scope, mutableStateOf(false), mutableStateOf(question),
        mutableStateOf(setOf(Equipment.BARBELL, Equipment.DUMBBELL)), exchanges, error, signIn, mutableStateOf(null),
    )

    /**
     * All routines are folded into the stored list inside one update.
     */
    private fun save(vararg routines: Routine) =
        model.update { loaded -> loaded.copy(routines = routines.fold(loaded.routines) { list, r -> RoutineList.saving(list, r, model.now()) }) }

    /** Signs in with the app's sign-in, reading the one-time code its stand-in logs. */
    private fun signIn() = runBlocking {
        // Starts an email sign-in, then takes the last CODE_LENGTH characters of the newest log
        // line under NativeAuthStandIn's tag as the code.
        val auth = entraAuth(app)
        auth.startEmailSignIn("coach@example.com")
        auth.verifyEmailCode(ShadowLog.getLogsForTag(NativeAuthStandIn.LOG_TAG).last().msg.takeLast(NativeAuthStandIn.CODE_LENGTH))
    }

    /** Runs the main looper until [value] gives non-null. */
    private fun <T> settle(value: () -> T?): T {
        // Polls every 5 ms for up to 20 seconds. The main looper is idled each time because job
        // results are posted there, and a timeout fails the assertion.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    /**
     * The first block gets 3 sets and every other block gets 2, all of 8 reps at the given weight.
     */
    private fun routine(name: String, vararg plan: Pair<String, Double>) = Routine(
        name = name,
        blocks = plan.mapIndexed { i, (id, weight) ->
            RoutineBlock.create(listOf(RoutineExercise(exerciseId = id, sets = List(if (i == 0) 3 else 2) { PlannedSet.normal(weight, 8) })), 90)
        },
    )

    /**
     * Each workout lasts an hour and logs one normal set of 8 reps per planned set. The weight is
     * the planned weight times factor, or 0 when no weight is planned, and every set is completed
     * at the start time.
     */
    private fun workout(routine: Routine, at: java.time.Instant, factor: Double) = CompletedWorkout(
        routineId = routine.id,
        name = routine.name,
        startedAt = at,
        endedAt = at.plusSeconds(3600),
        blocks = routine.blocks.map { block ->
            val exercise = block.exercises[0]
            val sets = exercise.sets.map { SessionSet(type = SetType.NORMAL, target = SetTarget((it.target.weight ?: 0.0) * factor, 8), completedAt = at) }
            SessionBlock.create(listOf(SessionExercise(exerciseId = exercise.exerciseId, sets = sets)), 90)
        },
    )
}
