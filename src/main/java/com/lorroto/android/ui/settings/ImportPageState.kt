/*
 * Holds the import page's state in a ViewModel. A file's text is parsed on a background dispatcher
 * into either a measurement file or a workout preview with suggested exercise matches, and the
 * outcome is written back into Compose state. load or reparse must run before either import call,
 * since each import returns at once when its input is null. Both imports merge through
 * model.commit, and when commit returns non-null they set a result message and clear the parsed
 * state via reset.
 */
package com.lorroto.android.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorroto.android.AppModel
import com.lorroto.android.AppText
import com.lorroto.android.R
import com.lorroto.core.ExerciseMatcher
import com.lorroto.core.ImportChoice
import com.lorroto.core.ImportMappingReview
import com.lorroto.core.ImportPreview
import com.lorroto.core.MeasurementCSV
import com.lorroto.core.SettingsImport
import com.lorroto.core.WeightUnit
import com.lorroto.core.WorkoutImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything the import page keeps between parsing a file and
 * writing it down: the file on screen, how each workout exercise was matched,
 * what got imported.
 */
class ImportPageState : ViewModel() {
    /**
     * Kept after parsing so reparse can run again on the same text when strongUnit changes; reset
     * clears it.
     */
    var rawText by mutableStateOf<String?>(null)
    /**
     * Passed only to WorkoutImporter.parse; the measurement path does not read it.
     */
    var strongUnit by mutableStateOf(WeightUnit.KG)
    var preview by mutableStateOf<ImportPreview?>(null)
    var measurementFile by mutableStateOf<MeasurementFile?>(null)
    /**
     * Starts equal to suggested after a workout parse; being public and mutable, the page can
     * change entries before importWorkouts reads it.
     */
    var mapping by mutableStateOf<Map<String, ImportChoice>>(emptyMap())
    /**
     * The unedited suggestions, passed to SettingsImport.workouts next to mapping.
     */
    var suggested by mutableStateOf<Map<String, ImportChoice>>(emptyMap())
    var error by mutableStateOf<String?>(null)
    var result by mutableStateOf<String?>(null)
    var working by mutableStateOf(false)

    /**
     * Carries exactly one of the two parse outcomes out of the background block, so the code after
     * it can branch with an exhaustive when.
     */
    private sealed class Parsed {
        data class Measurements(val file: MeasurementFile) : Parsed()
        data class Workouts(
            val preview: ImportPreview,
            val suggestions: Map<String, ImportChoice>,
        ) : Parsed()
    }

    /** Hands the page a new file and parses it. */
    fun load(model: AppModel, text: String) {
        error = null
        result = null
        rawText = text
        reparse(model)
    }

    /** Re-reads [rawText] — the file again, or just as its unit changed. */
    fun reparse(model: AppModel) {
        // Returns without touching working when no text is loaded. The model data, library and
        // unit are read before the coroutine starts, so the background parse works on one
        // snapshot.
        val text = rawText ?: return
        val data = model.current
        val library = model.library
        val unit = strongUnit
        working = true
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.Default) {
            // Any exception from detection or parsing becomes a failure handled below instead of
            // escaping the coroutine.
            runCatching {
                // Only the header decides the format: a header MeasurementCSV recognizes takes the
                // measurement path, and anything else goes to the workout importer.
                if (MeasurementCSV.recognizes(WorkoutImporter.header(text))) {
                    val parsed = MeasurementCSV.parse(text)
                    Parsed.Measurements(
                        MeasurementFile(
                            parsed,
                            MeasurementCSV.fresh(parsed, data.measurements),
                        )
                    )
                } else {
                    val file = WorkoutImporter.parse(text, unit)
                    // The start times of workouts already stored are given to the preview along
                    // with the parsed file.
                    val preview = ImportPreview.create(file, data.workouts.map { it.startedAt })
                    Parsed.Workouts(
                        preview,
                        ExerciseMatcher(library, data.importMappings)
                            .let { m -> ImportMappingReview.suggestions(preview.names.map { it.name }, m) },
                    )
                }
            }
        }
            working = false
            outcome.onSuccess { parsed ->
                error = null
                when (parsed) {
                    is Parsed.Measurements -> {
                        preview = null
                        // A recognized measurement file with no rows is reported as an error
                        // rather than offered for import.
                        if (parsed.file.all.isEmpty()) {
                            measurementFile = null
                            error = AppText.string(R.string.no_measurements_in_file)
                        } else {
                            measurementFile = parsed.file
                        }
                    }
                    is Parsed.Workouts -> {
                        measurementFile = null
                        // Both maps get the same suggestions, so any earlier edits to mapping are
                        // discarded on reparse.
                        mapping = parsed.suggestions
                        suggested = parsed.suggestions
                        preview = parsed.preview
                    }
                }
            }
            outcome.onFailure { err ->
                preview = null
                measurementFile = null
                // Uses the exception's message when it has one, otherwise a generic string.
                error = err.message ?: AppText.string(R.string.file_couldnt_be_read)
            }
        }
    }

    fun importWorkouts(model: AppModel) {
        // Preview, mapping and suggested are copied to locals, so edits made while the merge runs
        // do not change what gets imported.
        val prev = preview ?: return
        val map = mapping
        val sugg = suggested
        working = true
        viewModelScope.launch {
            // Heavy merge runs off main.
            var count = 0
            val outcome = withContext(Dispatchers.Default) {
                model.commit { data ->
                    SettingsImport.workouts(data, prev, map, sugg) { name -> model.exercise(name) }.also {
                        // count is set inside the commit lambda and read after withContext
                        // returns.
                        count = it.imported
                    }.data
                }
            }
            working = false
            // When commit returns null, no result is shown and the parsed state stays in place.
            if (outcome != null) {
                result = AppText.plural(R.plurals.imported_x_workouts, count, count)
                // reset leaves result set, so the message survives the clear.
                reset()
            }
        }
    }

    fun importMeasurements(model: AppModel) {
        val file = measurementFile ?: return
        working = true
        viewModelScope.launch {
            var count = 0
            val outcome = withContext(Dispatchers.Default) {
                model.commit { data ->
                    SettingsImport.measurements(data, file.all).also { count = it.imported }.data
                }
            }
            working = false
            if (outcome != null) {
                result = AppText.plural(R.plurals.imported_x_measurements, count, count)
                reset()
            }
        }
    }

    /**
     * Clears the parsed file and both mappings but leaves error, result and strongUnit as they
     * are.
     */
    private fun reset() {
        preview = null
        measurementFile = null
        rawText = null
        mapping = emptyMap()
        suggested = emptyMap()
    }
}
