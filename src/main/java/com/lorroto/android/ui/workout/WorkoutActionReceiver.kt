package com.lorroto.android.ui.workout

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lorroto.android.AppModel
import com.lorroto.android.LorrotoStore
import com.lorroto.android.R
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.ExerciseSeed
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutSession
import com.lorroto.core.WorkoutStep
import com.lorroto.core.suggestedBlock
import com.lorroto.core.tick
import java.lang.ref.WeakReference
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles taps on the workout notification's actions.
 *
 * Every action runs a workout transition on the active session. With a live
 * model the change goes through `AppModel.commit`; otherwise (cold tap) the
 * store is read and written directly. Either path ends with
 * [WorkoutNotifications.sync], so the notification reflects the new state.
 */
class WorkoutActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val now = Instant.now()
        val action = intent.action ?: return
        // Names the timer the action was issued for; without it, skip and adjust do nothing.
        val ticket = intent.getStringExtra(EXTRA_TIMER)?.let(Instant::parse)

        // The session is always ticked first, so time-driven events are kept even when the action
        // yields no result; a null result keeps the ticked session.
        val step: (WorkoutSession, ExerciseLibrary) -> WorkoutStep = { loaded, library ->
            val ticked = loaded.tick(now)
            val result: WorkoutStep? = when (action) {
                ACTION_PRIMARY -> {
                    val set = intent.getStringExtra(EXTRA_SET)
                    val phase = intent.getStringExtra(EXTRA_PHASE)
                        ?.let { runCatching { WorkoutController.PhaseKind.valueOf(it) }.getOrNull() }
                    if (set != null && phase != null) {
                        WorkoutController.primaryAction(
                            ticked.session,
                            WorkoutController.PrimaryIntent(set, phase),
                            library.lookup,
                            now,
                        )
                    } else null
                }
                ACTION_SKIP -> ticket?.let { WorkoutController.skipRest(ticked.session, it, now) }
                ACTION_ADJUST -> ticket?.let {
                    WorkoutController.adjustTimer(
                        ticked.session,
                        intent.getDoubleExtra(EXTRA_SECONDS, 0.0),
                        it,
                        now,
                    )
                }
                ACTION_CONTINUE -> {
                    val block = intent.getStringExtra(EXTRA_BLOCK)
                    // Only switch if the session is still on the block the action was
                    // issued from and the tapped block is still the suggested next one.
                    val stillNext = block != null &&
                        ticked.session.currentBlockId == intent.getStringExtra(EXTRA_FROM_BLOCK) &&
                        ticked.session.suggestedBlock?.id == block
                    if (block != null && stillNext) {
                        WorkoutController.switchTo(
                            ticked.session,
                            block,
                            intent.getStringExtra(EXTRA_FROM_BLOCK),
                            now,
                        )
                    } else null
                }
                else -> null
            }
            WorkoutStep(result?.session ?: ticked.session, ticked.events + (result?.events ?: emptyList()))
        }

        // goAsync keeps the broadcast alive past onReceive; finish runs in finally so it is
        // released even when apply throws.
        val pending = goAsync()
        scope.launch {
            try {
                apply(context.applicationContext, now, step)
            } catch (e: Exception) {
                // Swallowed by a BroadcastReceiver otherwise: the tap would just do
                // nothing visible.
                Log.e(TAG, "Workout notification action failed", e)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun apply(context: Context, now: Instant, step: (WorkoutSession, ExerciseLibrary) -> WorkoutStep) {
        // Prefer the live model as the writer; wait up to 3 s for it to finish loading.
        val model = liveModel?.get()
        // A timeout yields null here, which sends the tap down the direct-store path.
        val loaded = if (model == null) null else withTimeoutOrNull(3_000) { model.loaded() }
        if (model == null || loaded == null) {
            // No live model, or it did not load in time: read, update and write the
            // store directly, serialized against any other direct access.
            storeLock.withLock {
                // The scope runs on Main, so file and asset reads move to IO.
                withContext(Dispatchers.IO) {
                    val lorroto = LorrotoStore(context.filesDir)
                    val before = lorroto.load()
                    val library =
                        ExerciseLibrary.fromSeed(context.assets.open("exercises.json").bufferedReader().use {
                            ExerciseSeed.decode(it.readText())
                        }).adding(before.customExercises)
                    val after = before.withStep(library, step)
                    // Identity, not equality: withStep returns the receiver itself when nothing
                    // changed, so an untouched session causes no write.
                    if (after !== before) lorroto.save(after)
                    val unknown = context.getString(R.string.unknown_exercise)
                    WorkoutNotifications.sync(
                        context,
                        after,
                        library.lookup,
                        { id -> library.get(id)?.name ?: unknown },
                        now,
                    )
                }
            }
        } else {
            // When commit yields null, the notification is not resynced.
            val after = model.commit { it.withStep(model.library, step) } ?: return
            WorkoutNotifications.sync(context, after, model.library.lookup, model::name, now)
        }
    }

    private fun StoredData.withStep(
        library: ExerciseLibrary,
        step: (WorkoutSession, ExerciseLibrary) -> WorkoutStep,
    ): StoredData {
        // With no active session the data is returned untouched, so nothing is saved, though the
        // notification is still synced.
        val active = active ?: return this
        val result = step(active, library)
        // Returning the same instance when the session is unchanged lets the caller skip the save
        // through an identity check.
        return if (result.session == active) this else copy(active = result.session)
    }

    companion object {
        private const val TAG = "Lorroto"

        const val ACTION_PRIMARY = "com.lorroto.workout.PRIMARY"
        const val ACTION_SKIP = "com.lorroto.workout.SKIP_REST"
        const val ACTION_ADJUST = "com.lorroto.workout.ADJUST_TIMER"
        const val ACTION_CONTINUE = "com.lorroto.workout.CONTINUE"
        /**
         * Has no branch in the step, so it falls to else: the session is only ticked and the
         * notification resynced.
         */
        const val ACTION_REFRESH = "com.lorroto.workout.TIMER_ENDED"

        const val EXTRA_TIMER = "timer"
        const val EXTRA_SECONDS = "seconds"
        const val EXTRA_SET = "set"
        const val EXTRA_PHASE = "phase"
        const val EXTRA_BLOCK = "block"
        const val EXTRA_FROM_BLOCK = "fromBlock"

        /**
         * The process's live [AppModel], if any. Weak, so a dead reference means
         * "no live UI" and sends the tap down the direct-store path.
         */
        @Volatile
        var liveModel: WeakReference<AppModel>? = null

        // Main-thread scope for tap handling; storeLock serializes direct store access.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        /**
         * Serializes only the direct-store path inside this process; the live-model path does not
         * take it.
         */
        private val storeLock = Mutex()
    }
}
