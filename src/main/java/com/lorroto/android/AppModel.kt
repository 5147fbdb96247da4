package com.lorroto.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorroto.core.Exercise
import com.lorroto.core.ExerciseLibrary
import com.lorroto.core.ExerciseSeed
import com.lorroto.core.SeedExercise
import com.lorroto.core.StoredData
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the workout log the whole app shares: loads it once and persists every
 * change to it. Screens read [data] and call [update].
 *
 * The writes are serialized by a mutex, so each change is applied to the
 * result of the one before it instead of two changes reading the same log and
 * the later write discarding the earlier one.
 */
class AppModel(application: Application) : AndroidViewModel(application) {

    /** The application, for code that needs a context outside composition. */
    @get:JvmName("application")
    val application: Application = application

    private val store = LorrotoStore(application.filesDir)

    private val mutex = Mutex()

    private val _data = MutableStateFlow<StoredData?>(null)
    val data: StateFlow<StoredData?> = _data.asStateFlow()

    private val _seed = MutableStateFlow<List<SeedExercise>>(emptyList())
    val seed: StateFlow<List<SeedExercise>> = _seed.asStateFlow()

    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** True while a save is in flight. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** The feature a paywall is currently offering, or null. */
    private val _proPrompt = MutableStateFlow<ProFeature?>(null)
    val proPrompt: StateFlow<ProFeature?> = _proPrompt.asStateFlow()

    /** The Pro entitlement and the pass behind it. */
    val pro = ProAccess(application)

    /** Mirrors [pro]'s entitlement flow. */
    val isPro: StateFlow<Boolean> = pro.isPro()

    /** App update checks, run once when the model is created. */
    internal val updates = AppUpdates(application)

    /**
     * Asks the workout screen, from anywhere, to start or finish a workout.
     * Counters rather than booleans, so asking twice in a row registers
     * twice.
     */
    private val _workoutRequests = MutableStateFlow(0)
    val workoutRequests: StateFlow<Int> = _workoutRequests.asStateFlow()

    private val _finishRequests = MutableStateFlow(0)
    val finishRequests: StateFlow<Int> = _finishRequests.asStateFlow()

    /** The bundled library, kept apart so custom exercises can be layered on. */
    @Volatile private var base = ExerciseLibrary(emptyList())

    /** Bundled plus custom exercises. */
    @Volatile var library = ExerciseLibrary(emptyList())
        private set

    /** The installed version name, or a dash if it cannot be read. */
    val appVersion: String = runCatching {
        // A thrown lookup and a null version name both end in the dash.
        application.packageManager.getPackageInfo(application.packageName, 0).versionName
    }.getOrNull() ?: "–"

    /** The loaded log. Throws if it has not loaded yet. */
    val current: StoredData
        get() = _data.value ?: error("Data has not loaded.")

    /** The library the app actually runs on, both kinds of exercise. */
    val exercises: List<Exercise> get() = library.all

    fun exercise(id: String): Exercise? = library.get(id)

    /** An exercise's name, or a fallback for an id the library does not have. */
    fun name(id: String): String = library.get(id)?.name ?: getApplication<Application>().getString(R.string.unknown_exercise)

    /** The current instant. */
    fun now(): Instant = Instant.now()

    /** A localized string from the app resources. */
    fun string(id: Int, vararg args: Any): String =
        if (args.isEmpty()) getApplication<Application>().getString(id) else getApplication<Application>().getString(id, *args)

    /** A quantity string from the app resources. */
    fun plural(id: Int, count: Int, vararg args: Any): String =
        getApplication<Application>().resources.getQuantityString(id, count, *args)

    init {
        viewModelScope.launch { updates.check() }

        // While Pro is active, wait until just after the pass expires and
        // then refresh the entitlement.
        viewModelScope.launch {
            pro.pass.collectLatest { pass ->
                if (pass == null || !pro.isPro().value) return@collectLatest
                // Waits until one second past expiry, e.g. 30 s left gives 31000 ms. An expiry
                // already past gives 1000 ms. A new pass cancels the pending wait.
                delay(Duration.between(pro.now(), pass.expiresAt).toMillis().coerceAtLeast(0) + 1_000)
                pro.refresh()
            }
        }

        viewModelScope.launch {
            try {
                // Both reads run on the IO dispatcher.
                val (seed, stored) = withContext(Dispatchers.IO) {
                    val text = application.assets.open("exercises.json")
                        .bufferedReader()
                        .use { it.readText() }
                    ExerciseSeed.decode(text) to store.load()
                }
                // Reached only if both the seed and the log were read, so a failure in either
                // leaves data null and sets loadError instead.
                _seed.value = seed
                // Must be set before publish, which layers the custom exercises onto base.
                base = ExerciseLibrary.fromSeed(seed)
                publish(stored)
            } catch (error: Exception) {
                // Falls back to the exception's class name when it has no message.
                Log.e(TAG, "Could not load data", error)
                _loadError.value = application.getString(R.string.data_load_error, error.message ?: error.javaClass.simpleName)
            }
        }
    }

    /**
     * Applies [transform] to the current log and persists the result, then
     * calls [onSaved] if that succeeded.
     *
     * The closure always receives the freshest log, never a copy captured when
     * the user tapped. Returns before the write finishes.
     */
    fun update(onSaved: () -> Unit = {}, transform: (StoredData) -> StoredData) {
        // onSaved runs only when commit returned a log, never after a failed save.
        viewModelScope.launch { if (commit(transform) != null) onSaved() }
    }

    /**
     * As [update], but suspends until the write finishes. Returns the saved
     * log, or null if saving failed.
     */
    suspend fun commit(transform: (StoredData) -> StoredData): StoredData? = mutex.withLock {
        // Set and cleared while holding the mutex, so busy covers exactly one change at a time.
        _busy.value = true
        try {
            // Throws if the log has not loaded; the catch below turns that into a reported message
            // and a null result.
            val previous = current
            val next = transform(previous)
            // Identity, not equality: a transform that returns the very same log skips the disk
            // write but is still published.
            if (next !== previous) withContext(Dispatchers.IO) { store.save(next) }
            // Published only after the save returns, so if saving throws, the in-memory log stays
            // at the previous version and never runs ahead of disk.
            publish(next)
            next
        } catch (error: Exception) {
            // Falls back to a generic message when the exception has none.
            report(error.message ?: getApplication<Application>().getString(R.string.changes_not_saved), error)
            null
        } finally {
            _busy.value = false
        }
    }

    fun report(message: String, error: Throwable? = null) {
        if (error != null) Log.e(TAG, message, error)
        _message.value = message
    }

    fun dismissMessage() {
        _message.value = null
    }

    /**
     * Whether [feature] may be used right now. If not, the feature is offered
     * through [proPrompt].
     */
    fun requirePro(feature: ProFeature): Boolean {
        // Already Pro: no paywall is raised.
        if (pro.isPro().value) return true
        _proPrompt.value = feature
        return false
    }

    fun dismissPro() {
        _proPrompt.value = null
    }

    /** Finish the workout in progress wherever the app happens to be. */
    fun requestWorkoutFinish() {
        _finishRequests.value = _finishRequests.value + 1
    }

    /** Start a workout from anywhere. */
    fun requestWorkout() {
        _workoutRequests.value = _workoutRequests.value + 1
    }

    /** Waits for the log to load and returns it. */
    suspend fun loaded(): StoredData {
        // Returns immediately once loaded; otherwise waits for the first non-null emission.
        _data.value?.let { return it }
        val deferred = CompletableDeferred<StoredData>()
        val job = viewModelScope.launch {
            data.collect { if (it != null) deferred.complete(it) }
        }
        // The collector is cancelled when this call ends, so it does not outlive this call.
        return try {
            deferred.await()
        } finally {
            job.cancel()
        }
    }

    private fun publish(data: StoredData) {
        // The library is updated before the log is emitted, so a collector reacting to new data
        // already sees its custom exercises.
        library = base.adding(data.customExercises)
        _data.value = data
    }

    companion object {
        private const val TAG = "Lorroto"
    }
}
