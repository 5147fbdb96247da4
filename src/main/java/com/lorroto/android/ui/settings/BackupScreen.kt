/*
 * Lets the user save app data as a dated JSON backup or as CSV files through the system document
 * picker, and restore from a backup after a confirmation dialog. A row click calls save, which
 * builds the file name and launches the matching CreateDocument launcher. The picked Uri goes to
 * export, which builds the text off the main thread and writes it. Restoring launches OpenDocument
 * and hands the read text to BackupPageState.load; its pending value drives the dialog, and
 * confirming it commits a merge. Status and error text are kept on BackupPageState, and
 * SettingsFileTestHooks can replace both pickers.
 */
package com.lorroto.android.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BackupMerge
import com.lorroto.core.MeasurementCSV
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutCSVExporter
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// region Backup & Data

private fun ExportFile.fileName(date: LocalDate): String {
    // ISO_LOCAL_DATE gives a year-month-day stamp with hyphens, so saved files sort by date when
    // listed by name.
    val stamp = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
    return when (this) {
        ExportFile.BACKUP -> "Lorroto backup $stamp.json"
        ExportFile.WORKOUTS -> "Lorroto workouts $stamp.csv"
        ExportFile.MEASUREMENTS -> "Lorroto measurements $stamp.csv"
    }
}

/**
 * Builds the text for one export kind from the given snapshot. In the workouts CSV, an id with no
 * matching exercise is written with its underscores turned into spaces, so "bench_press" becomes
 * "bench press". Only the backup gets the app version and the current time.
 */
private fun AppModel.exportText(kind: ExportFile, data: StoredData): String = when (kind) {
    ExportFile.BACKUP -> data.backup(appVersion, now()).encoded
    ExportFile.WORKOUTS -> WorkoutCSVExporter.csv(data.workouts, { id -> exercise(id)?.name ?: id.replace('_', ' ') })
    ExportFile.MEASUREMENTS -> MeasurementCSV.csv(data.measurements)
}

/** Save & Restore: JSON backup plus per-domain CSVs, and import with a confirmation. */
@Composable
internal fun BackupPage(model: AppModel, nav: Navigator) {
    // Until the data flow has produced a value, nothing is rendered.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // The state comes from viewModel, so status lines, errors and any pending restore outlive
    // recomposition.
    val machine = viewModel<BackupPageState>()
    val context = LocalContext.current
    val res = LocalResources.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // backup is called here only for its summary, and is recomputed only when data changes.
    val summary = remember(data) { data.backup(model.appVersion).summary }

    // A null uri means the user cancelled the picker, so nothing is written and the old error
    // stays.
    fun export(kind: ExportFile, uri: Uri?) {
        if (uri == null) return
        machine.exportError = null // reset so retrying a previously failed save clears the banner
        // The write runs in the model's viewModelScope, while the snackbar uses this composition's
        // scope.
        model.viewModelScope.launch {
            try {
                // The export reads model.current at write time rather than the collected data, and
                // builds the text on Dispatchers.Default.
                val text = withContext(Dispatchers.Default) { model.exportText(kind, model.current) }
                SettingsFiles.write(context.applicationContext, uri, text)
                scope.launch {
                    snackbar.showSnackbar(
                        res.getString(
                            if (kind == ExportFile.BACKUP) R.string.backup_saved else R.string.file_saved,
                        ),
                    )
                }
            } catch (error: Exception) {
                // When the exception has no message, its simple class name goes into the error
                // text instead.
                machine.exportError = res.getString(R.string.couldnt_save_file_x, error.message ?: error.javaClass.simpleName)
            }
        }
    }

    // Each launcher is registered with a fixed MIME type for its kind, so there is one launcher
    // per kind; all of them route to export.
    val backupSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ExportFile.BACKUP.mime)) { uri -> export(ExportFile.BACKUP, uri) }
    val workoutsSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ExportFile.WORKOUTS.mime)) { uri -> export(ExportFile.WORKOUTS, uri) }
    val measurementsSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ExportFile.MEASUREMENTS.mime)) { uri -> export(ExportFile.MEASUREMENTS, uri) }

    fun save(kind: ExportFile) {
        // The date is taken in the device's zone at the moment of the click.
        val name = kind.fileName(LocalDate.now(ZoneId.systemDefault()))
        // With the capture hook on, the name and text are stored, the usual snackbar is shown and
        // the picker is skipped.
        if (SettingsFileTestHooks.captureSaves) {
            SettingsFileTestHooks.saved = name to model.exportText(kind, model.current)
            scope.launch { snackbar.showSnackbar(res.getString(if (kind == ExportFile.BACKUP) R.string.backup_saved else R.string.file_saved)) }
            return
        }
        when (kind) {
            ExportFile.BACKUP -> backupSaver.launch(name)
            ExportFile.WORKOUTS -> workoutsSaver.launch(name)
            ExportFile.MEASUREMENTS -> measurementsSaver.launch(name)
        }
    }

    // Reading runs in the composition scope, and a cancelled picker is ignored. A failure shows
    // the exception message, or a generic string when there is none.
    val restoreOpener = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                machine.load(SettingsFiles.read(context.applicationContext, uri))
            } catch (error: Exception) {
                machine.restoreError = error.message ?: res.getString(R.string.file_couldnt_be_opened)
            }
        }
    }
    fun openBackup() {
        val sample = SettingsFileTestHooks.openText
        // Hook text, when set, is loaded directly. Otherwise the picker accepts JSON, octet-stream
        // or plain-text files.
        if (sample != null) machine.load(sample) else restoreOpener.launch(arrayOf("application/json", "application/octet-stream", "text/plain"))
    }

    SettingsPage(
        title = stringResource(R.string.backup_restore),
        navigator = nav,
        snackbar = snackbar,
    ) {
        group(
            res.getString(R.string.backup),
            footer = res.getString(R.string.backup_info),
            testTag = "backup",
        ) {
            FileRow(stringResource(R.string.save_backup), Icons.Outlined.Inventory2, summary, Icons.Outlined.SaveAlt, tag = "shareBackup") {
                save(ExportFile.BACKUP)
            }
            FileRow(stringResource(R.string.restore_from_backup), Icons.Outlined.Restore, null, Icons.Outlined.FolderOpen, tag = "restoreBackup", onClick = { openBackup() })
            // These messages come from the state, so they stay until the state changes them.
            machine.restored?.let { message ->
                StatusLine(message, Icons.Default.CheckCircle, MaterialTheme.colorScheme.primary, Modifier.testTag("restoreResult"))
            }
            machine.restoreError?.let { message ->
                StatusLine(message, Icons.Outlined.WarningAmber, Gb.warmupContent(), Modifier.testTag("restoreError"))
            }
        }
        group(
            res.getString(R.string.spreadsheet_csv),
            footer = res.getString(R.string.spreadsheet_csv_info),
            testTag = "csv",
        ) {
            FileRow(
                stringResource(R.string.workouts),
                Icons.Outlined.TableChart,
                detail = stringResource(R.string.one_row_per_set),
                Icons.Outlined.SaveAlt,
                tag = "shareCSV",
            ) { save(ExportFile.WORKOUTS) }
            // The measurements row appears only when at least one measurement exists.
            if (data.measurements.isNotEmpty()) {
                FileRow(
                    stringResource(R.string.measurements),
                    Icons.Outlined.Straighten,
                    detail = stringResource(R.string.one_row_per_day),
                    Icons.Outlined.SaveAlt,
                    tag = "shareMeasurementsCSV",
                ) { save(ExportFile.MEASUREMENTS) }
            }
        }
        // The export error gets its own group below the CSV group, and is cleared when the next
        // export starts.
        machine.exportError?.let { message ->
            group(testTag = "exportError") { StatusLine(message, Icons.Outlined.WarningAmber, Gb.warmupContent()) }
        }
    }

    // The dialog shows while pending is non-null; dismissing it or pressing Cancel sets pending to
    // null.
    machine.pending?.let { incoming ->
        AlertDialog(
            onDismissRequest = { machine.pending = null },
            title = { Text(stringResource(R.string.restore_from_backup)) },
            text = {
                val exportedAt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withZone(ZoneId.systemDefault())
                    .format(incoming.exportedAt)
                Text(stringResource(R.string.x_from_x, incoming.summary, exportedAt))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        machine.pending = null
                        model.viewModelScope.launch {
                            // pending is cleared before this runs, so the dialog closes at once.
                            // The time is read once and passed into the merge.
                            val now = model.now()
                            val saved = withContext(Dispatchers.Default) {
                                // commit applies BackupMerge.restore to the current data with the
                                // incoming backup, on Dispatchers.Default.
                                model.commit { current -> BackupMerge.restore(current, incoming, now) }
                            }
                            // The success message is set only when commit returns a non-null
                            // result.
                            if (saved != null) machine.restored = res.getString(R.string.restored_x, incoming.summary)
                        }
                    },
                    modifier = Modifier.testTag("confirmRestore"),
                ) { Text(stringResource(R.string.restore_backup)) }
            },
            dismissButton = { TextButton(onClick = { machine.pending = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

// endregion

// region File import/export rows

@Composable
private fun FileRow(
    title: String,
    icon: ImageVector,
    detail: String?,
    trailing: ImageVector,
    tag: String,
    onClick: () -> Unit,
) {
    // The whole row is a button-role click target. The supporting line is shown only when detail
    // is non-null, and both icons pass a null content description.
    ListItem(
        modifier = Modifier.testTag(tag).clickable(role = Role.Button, onClick = onClick),
        colors = rowColors,
        headlineContent = { Text(title) },
        supportingContent = detail?.let { line -> { Text(line) } },
        leadingContent = { Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
        trailingContent = { Icon(trailing, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
    )
}

// endregion
