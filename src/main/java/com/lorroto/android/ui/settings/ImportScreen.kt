/*
 * Builds the import screen for workout and measurement CSV files. Choosing a file either takes
 * text from SettingsFileTestHooks or opens the system document picker, and the result is handed to
 * ImportPageState through load or importPick. Every section then reads back from that state: the
 * preview summary, the name-mapping groups, the measurement counts, the progress row, and the
 * error and result lines. Edits to the mapping go straight into state.mapping. Each composition
 * regroups the names by status, so a row moves between groups as soon as its choice changes.
 */
package com.lorroto.android.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.home.ExercisePicker
import com.lorroto.core.ImportChoice
import com.lorroto.core.ImportMappingReview
import com.lorroto.core.ImportPreview
import com.lorroto.core.ImportRowStatus
import com.lorroto.core.WeightUnit
import com.lorroto.core.WorkoutSource
import kotlinx.coroutines.launch

/** One numbered step of the export instructions. */
@Composable
internal fun Step(text: String, icon: ImageVector) {
    // The icon is given no content description, so only the text is read out and the icon is
    // decorative.
    ListItem(
        headlineContent = { Text(text, style = MaterialTheme.typography.bodyMedium) },
        leadingContent = { Icon(icon, null, tint = MaterialTheme.colorScheme.primary) },
        colors = rowColors,
    )
}

/**
 * Import from Strong, Hevy or a measurements CSV: pick the file, check what it holds and how its
 * exercise names map onto the library, then import.
 */
@Composable
fun ImportPage(model: AppModel, nav: Navigator) {
    // The state comes from viewModel, so the loaded preview, the mapping and the flags live in the
    // ViewModel rather than in the composition and survive configuration changes.
    val state = viewModel<ImportPageState>()
    val context = LocalContext.current
    val res = LocalResources.current
    val scope = rememberCoroutineScope()
    // The source name whose exercise is being picked from the library.
    var picking by remember { mutableStateOf<String?>(null) }
    // A cancelled picker yields a null uri and nothing happens. Otherwise the import runs in the
    // composition's coroutine scope and reports back through state.
    val opener = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importPick(state, model, context, uri, res) }
    }
    // The picker accepts CSV, plain text and generic binary types, so a CSV the system labels
    // loosely can still be chosen.
    fun choose() {
        // Tests hand over the file's text instead of going through the system picker.
        val scripted = SettingsFileTestHooks.openText
        if (scripted != null) state.load(model, scripted)
        else opener.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/octet-stream"))
    }
    // The two values are independent, so a workout preview and a measurement file can both be
    // shown at the same time.
    val preview = state.preview
    val file = state.measurementFile

    SettingsPage(stringResource(R.string.import_from_other_apps), nav) {
        group(
            res.getString(R.string.how_to_export), res.getString(R.string.how_to_export_footer), key = "how",
            content = ComposableSingletonsImportScreenKt.exportStepsContent,
        )
        // The row stops responding to taps while state.working is set, so a second load cannot
        // start on top of a running one.
        group(key = "choose") {
            ListItem(
                headlineContent = ComposableSingletonsImportScreenKt.chooseCsvFileLabel,
                modifier = Modifier.testTag("chooseImportFile").clickable(enabled = !state.working) { choose() },
                leadingContent = ComposableSingletonsImportScreenKt.fileIcon,
                trailingContent = ComposableSingletonsImportScreenKt.folderIcon,
                colors = rowColors,
            )
        }
        // The same working flag also disables both import buttons further down the page.
        if (state.working) item(key = "working", content = ComposableSingletonsImportScreenKt.workingProgressItem)
        // The error line and the result line each appear only while their value is non-null, and
        // nothing here stops both from showing together.
        state.error?.let { group(key = "error") { StatusLine(it, Icons.Outlined.WarningAmber, Gb.warmupContent(), Modifier.testTag("importError")) } }
        state.result?.let { group(key = "result") { StatusLine(it, Icons.Filled.CheckCircle, MaterialTheme.colorScheme.primary, Modifier.testTag("importResult")) } }

        // The summary title names Hevy only for HEVY. Every other source is titled as Strong.
        if (preview != null) {
            group(
                res.getString(if (preview.source == WorkoutSource.HEVY) R.string.imported_from_hevy else R.string.imported_from_strong),
                key = "summary",
                testTag = "importSummary",
            ) {
                // The duplicate count is shown only when it is above zero, so a file with no
                // repeats shows only its workouts and sets.
                ListItem(
                    headlineContent = { Text(pluralStringResource(R.plurals.n_workouts, preview.workouts.size, preview.workouts.size)) },
                    supportingContent = { Text(pluralStringResource(R.plurals.n_sets, preview.totalSets, preview.totalSets)) },
                    trailingContent = if (preview.duplicates > 0) {
                        { Text("${stringResource(R.string.already_imported)}: ${preview.duplicates}") }
                    } else null,
                    colors = rowColors,
                )
                // Strong writes plain numbers, so the file's unit is asked for.
                if (preview.source == WorkoutSource.STRONG) {
                    val kilograms = stringResource(R.string.kilograms)
                    val pounds = stringResource(R.string.pounds)
                    // The unit is stored before reparse runs, so the new parse reads the unit that
                    // was just picked.
                    SegmentedRow(
                        stringResource(R.string.weights_in_file), state.strongUnit, WeightUnit.entries,
                        { if (it == WeightUnit.KG) kilograms else pounds }, Modifier.testTag("importStrongUnit"),
                    ) { unit -> state.strongUnit = unit; state.reparse(model) }
                }
            }
            // Each name's status is worked out from the current mapping, the suggestions and the
            // library names. A changed choice can therefore move a name to another group on the
            // next composition.
            val rows = preview.names.groupBy { ImportMappingReview.status(it.name, state.mapping, state.suggested, model::name) }
            // Groups follow the enum's order, and a status with no names gets no group at all.
            ImportRowStatus.entries.forEach { status ->
                rows[status]?.let { names ->
                    group(status.title, status.footer, key = "status-$status") {
                        names.forEach { MappingRow(model, state, it, status) { picking = it.name } }
                    }
                }
            }
            // The count on the button and its enabled state both come from importableCount. A
            // preview with nothing importable shows a disabled button.
            item(key = "importWorkouts") {
                Button(
                    onClick = { state.importWorkouts(model) },
                    enabled = !state.working && preview.importableCount > 0,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("importWorkouts"),
                ) { Text(pluralStringResource(R.plurals.import_x_workouts, preview.importableCount, preview.importableCount)) }
            }
        }

        // The measurement section only appears once a measurement file has been loaded.
        if (file != null) {
            group(res.getString(R.string.measurements), key = "measurements", testTag = "importMeasurementsSummary") {
                // The already-imported count is all minus fresh. For example, 12 rows with 9 fresh
                // shows 3, and it is hidden when every row is fresh.
                ListItem(
                    headlineContent = {
                        Text(pluralStringResource(R.plurals.core_p_x_measurement_x_measurements, file.all.size, file.all.size))
                    },
                    trailingContent = if (file.fresh.size < file.all.size) {
                        { Text("${stringResource(R.string.already_imported)}: ${file.all.size - file.fresh.size}") }
                    } else null,
                    colors = rowColors,
                )
            }
            // Only the fresh rows are counted on the button, and the button is disabled once none
            // remain.
            item(key = "importMeasurements") {
                Button(
                    onClick = { state.importMeasurements(model) },
                    enabled = !state.working && file.fresh.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("importMeasurements"),
                ) { Text(pluralStringResource(R.plurals.import_x_measurements, file.fresh.size, file.fresh.size)) }
            }
        }
    }

    // The picker is shown while picking holds a source name. It preselects that name's current
    // library exercise if it has one.
    picking?.let { name ->
        ExercisePicker(
            model = model,
            title = stringResource(R.string.choose_exercise),
            multi = false,
            onClose = { picking = null },
            selectedId = (state.mapping[name] as? ImportChoice.Mapped)?.exerciseId,
        ) { ids ->
            picking = null
            // The picker closes before the result is read. An empty selection leaves the mapping
            // as it was, and a pick replaces any earlier choice for the name as a confident
            // mapping.
            ids.firstOrNull()?.let { state.mapping += name to ImportChoice.Mapped(it, confident = true) }
        }
    }
}

/**
 * One source name and what it will import as. Tapping offers a library exercise, the name as a
 * custom exercise, or skipping it; a name that needs a look can be swiped to keep its name.
 */
@Composable
private fun MappingRow(
    model: AppModel,
    state: ImportPageState,
    row: ImportPreview.NameCount,
    status: ImportRowStatus,
    onPick: () -> Unit,
) {
    // The menu flag and the swipe state are remembered for each row, so every mapping row has its
    // own.
    var menu by remember { mutableStateOf(false) }
    val swipe = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    // A name with no choice yet is shown the same way as one marked Skip.
    val target = when (val choice = state.mapping[row.name]) {
        is ImportChoice.Mapped -> model.name(choice.exerciseId)
        ImportChoice.Custom -> row.name
        ImportChoice.Skip, null -> stringResource(R.string.skipped)
    }
    // The REVIEW, RENAMED and CUSTOM statuses get their own colours. Any other status falls back
    // to the muted surface colour.
    val color = when (status) {
        ImportRowStatus.REVIEW -> ImportColors.review
        ImportRowStatus.RENAMED -> ImportColors.renamed
        ImportRowStatus.CUSTOM -> ImportColors.custom
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Only REVIEW rows can be swiped, and only from start to end. The dismiss callback marks the
    // name Custom and then resets the swipe in a coroutine, because the row stays in the list and
    // only changes group.
    SwipeToDismissBox(
        swipe,
        backgroundContent = {},
        enableDismissFromEndToStart = false,
        gesturesEnabled = status == ImportRowStatus.REVIEW,
        onDismiss = {
            state.mapping += row.name to ImportChoice.Custom
            scope.launch { resetSwipe(swipe) }
        },
    ) {
        Box {
            ListItem(
                headlineContent = { Text(row.name) },
                modifier = Modifier.testTag("importRow-${row.name}").clickable { menu = true },
                supportingContent = { Text(target, color = color) },
                trailingContent = { Text(pluralStringResource(R.plurals.n_sets, row.sets, row.sets)) },
                colors = rowColors,
            )
            // Every menu item closes the menu first and then applies its choice.
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(ComposableSingletonsImportScreenKt.chooseExerciseLabel, { menu = false; onPick() })
                // Keeping the name maps it to Custom, which is the same result as swiping a REVIEW
                // row.
                DropdownMenuItem(ComposableSingletonsImportScreenKt.keepNameLabel, {
                    menu = false
                    state.mapping += row.name to ImportChoice.Custom
                })
                // Skip is stored explicitly, while a missing entry is only displayed as skipped.
                DropdownMenuItem(ComposableSingletonsImportScreenKt.skipLabel, {
                    menu = false
                    state.mapping += row.name to ImportChoice.Skip
                })
            }
        }
    }
}
