/*
 * Shows the body-measurement screen and writes new, edited or deleted measurements back through
 * the view model. BodyScreen collects the stored data, passes it to TrackingCard, and decides
 * which overlay is open: a MeasurementEditorRequest opens MeasurementEditorSheet for one record,
 * and a boolean opens MeasureSessionDialog, which steps through the sites one by one. Both
 * overlays build BodyMeasurement drafts, and BodyScreen hands them to upsertMeasurement inside
 * viewModel.mutate and then sets a status message. The hero, readout, carousel, chip, series and
 * history composables each display a filtered or sorted slice of data.bodyMeasurements. The
 * AppLanguageStrings extensions at the end return Chinese or English text depending on isChinese.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyUnits
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Body composition: filterable measurement cards with the selected series as a chart + history,
 * and a measure-now flow with a site figure.
 */
@Composable
fun BodyScreen(viewModel: DataViewModel) {
    // collectAsStateWithLifecycle collects the view model's flow only while the lifecycle is at
    // least STARTED, and each emission recomposes the screen with the new StoredData.
    val data by viewModel.data.collectAsStateWithLifecycle()
    // The save and delete lambdas below capture the status texts resolved here, so the messages
    // use the language that was active at composition.
    val strings = localizedStrings()

    // Null means no editor sheet. A non-null request carries the record to edit or the values to
    // prefill. It is held with remember rather than rememberSaveable, so unlike trackSite it is
    // not restored after the activity is recreated.
    var editorPresented by remember { mutableStateOf<MeasurementEditorRequest?>(null) }
    // True while the guided session dialog is shown. Its own onDismiss sets this back to false.
    var measuring by remember { mutableStateOf(false) }
    // Which series the tracking cards filter to; lets a recorded value jump straight to its site.
    var trackSite by rememberSaveable { mutableStateOf<MeasurementSite?>(null) }

    // The sheet exists only while a request is set. The !! reads below rely on this check made in
    // the same composition.
    if (editorPresented != null) {
        // Saving sets the status before mutating, and deleting mutates first. In both cases the
        // sheet calls onDismiss after the callback, which clears editorPresented and removes the
        // sheet.
        MeasurementEditorSheet(
            settings = data.settings,
            existingId = editorPresented!!.id,
            existingDate = editorPresented!!.date,
            existingSite = editorPresented!!.site,
            existingValue = editorPresented!!.value,
            onSave = { draft ->
                viewModel.setStatus(strings.savedMeasurement)
                viewModel.mutate { it.upsertMeasurement(draft) }
            },
            onDelete = { id ->
                viewModel.mutate { it.deleteMeasurement(id) }
                viewModel.setStatus(strings.deletedMeasurement)
            },
            onDismiss = { editorPresented = null },
        )
    }

    // The dialog's index, entered values and date are remembered inside it, so once measuring
    // turns false they are dropped, and a new session starts again at the first site with no
    // entries.
    if (measuring) {
        // Each draft the dialog saves goes through the same upsert-and-status path as the editor
        // sheet, so one session can trigger several mutate calls in a row.
        MeasureSessionDialog(
            data = data,
            onSave = { draft ->
                viewModel.setStatus(strings.savedMeasurement)
                viewModel.mutate { it.upsertMeasurement(draft) }
            },
            onDismiss = { measuring = false },
        )
    }

    // The whole screen scrolls as one column with TrackingCard as its only child, so the card gets
    // unbounded height and must not use a nested vertical scroll.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.screenHorizontal, vertical = AppSpacing.screenVertical),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.major),
    ) {
        // onEdit copies the record's id into the request, so the sheet opens in editing mode with
        // a delete button. onSelectSite and onJumpToSite both write trackSite, so choosing a chip
        // and tapping a recorded value reach the same filtered state.
        TrackingCard(
            data = data,
            selectedSite = trackSite,
            onSelectSite = { trackSite = it },
            onAdd = { measuring = true },
            onEdit = { measurement ->
                editorPresented = MeasurementEditorRequest(id = measurement.id, date = measurement.date, site = measurement.site, value = measurement.value)
            },
            onJumpToSite = { site -> trackSite = site },
        )
    }
}

/**
 * Carries what the editor sheet needs to open. A null id makes the sheet create a new record on
 * save. A null value leaves the text field empty, or "0" for BODY_RECOMPOSITION.
 */
private data class MeasurementEditorRequest(
    val id: String? = null,
    val date: String,
    val site: MeasurementSite,
    val value: Double? = null,
)

/** Guided measure-now flow: one site at a time, adjusted with step buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MeasureSessionDialog(
    data: StoredData,
    onSave: (BodyMeasurement) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * Localized labels for the top bar, plus the source of the locale for the date picker.
     */
    val strings = localizedStrings()
    /**
     * The context is needed only to build the date picker's locale through languageLocale.
     */
    val context = LocalContext.current
    val unit = data.settings.weightUnit
    /**
     * Remembered once, so the step order stays fixed for the dialog's lifetime. index points into
     * this list, and the last index marks the final step.
     */
    val sites = remember { MeasurementSite.allCases() }
    /**
     * Starts at the first site and only grows, through the bottom button. There is no step back.
     */
    var index by remember { mutableIntStateOf(0) }
    // Entered values keyed by the site's raw value.
    val values = remember { mutableStateMapOf<String, Double>() }
    /**
     * One date for the whole session, defaulting to now. Every record saved at the end gets this
     * same day.
     */
    var dateMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var datePickerShown by remember { mutableStateOf(false) }

    /**
     * The step buttons change the current site's entry. The base is the entry already made,
     * otherwise the last stored value for that site in list order, otherwise 0. The sum is clamped
     * at 0. Example: no entry and a stored 38.0, then +0.5 stores 38.5. From an empty history,
     * −0.5 stores 0.0.
     */
    fun adjust(delta: Double) {
        val current = sites[index]
        val start = values[current.rawValue]
            ?: data.bodyMeasurements.lastOrNull { it.site == current }?.value
            ?: 0.0
        values[current.rawValue] = (start + delta).coerceAtLeast(0.0)
    }

    /**
     * Recomputed on every recomposition from index, so moving to the next step swaps the site, its
     * previous value and the shown number together.
     */
    val site = sites[index]
    val previous = data.bodyMeasurements.lastOrNull { it.site == site }?.value
    /**
     * The displayed number falls back to the previous value, but showing it does not put it in
     * values. A site whose buttons are never pressed therefore has no entry and is skipped on
     * save.
     */
    val value = values[site.rawValue] ?: previous ?: 0.0
    // Flags a right-side value that equals the value entered for the left side.
    val sameAsLeft = site.leftSide() != site && values[site.leftSide().rawValue] == value
    /**
     * Converts the chosen instant to a calendar day in the device's time zone. LocalDate.toString
     * yields the ISO yyyy-MM-dd form used as the stored date.
     */
    val isoDate = Instant.ofEpochMilli(dateMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    /**
     * usePlatformDefaultWidth = false lets the dialog's Scaffold fill the screen width instead of
     * the platform's narrow dialog width.
     */
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The top bar holds cancel and title, and the bottom bar holds the single
        // advance-or-finish button. The content is padded by the Scaffold's insets.
        Scaffold(
            topBar = {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel only closes the dialog. Entries made so far are not saved.
                    TextButton(onClick = onDismiss) {
                        Text(strings.measureCancel)
                    }
                    // weight(1f) gives the title the width left over after the cancel button.
                    Text(
                        strings.measureSession,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                }
            },
            bottomBar = {
                Button(
                    onClick = {
                        if (index < sites.lastIndex) {
                            // Before the last site the button only advances. Nothing is written
                            // until the final step.
                            index++
                        } else {
                            // On the last step, each site with an entry becomes its own new record
                            // (null id, set number 1, session date), saved in allCases order.
                            // Example: entries for three sites produce three onSave calls, each of
                            // which runs upsert and a status update.
                            sites.forEach { measured ->
                                values[measured.rawValue]?.let {
                                    onSave(
                                        BodyMeasurement(
                                            id = null,
                                            date = isoDate,
                                            site = measured,
                                            value = it,
                                            setNumber = 1,
                                        ),
                                    )
                                }
                            }
                            // Called after all saves, so BodyScreen hides the dialog only once
                            // every draft has been handed over.
                            onDismiss()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    // The icon follows the same index test as the click handler: an arrow while
                    // steps remain, a check on the final step.
                    Icon(
                        if (index < sites.lastIndex) Icons.AutoMirrored.Filled.ArrowForward else Icons.Filled.Check,
                        contentDescription = null,
                    )
                }
            },
        ) { padding ->
            Column(
                Modifier
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .testTag("measureSession"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Progress counts the current step as done. With ten sites, the first step shows
                // 0.1 and the last shows 1.0.
                LinearProgressIndicator(
                    progress = { (index + 1f) / sites.size },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The site name carries a test tag so UI tests can check which step is shown.
                Text(
                    site.displayName,
                    modifier = Modifier.testTag("measureSite"),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineLarge,
                )
                // The fixed 150dp box keeps the value controls at the same height whether a figure
                // or an icon is drawn.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Circumference sites get the body figure for the stored gender. Other sites
                    // get a percent icon for BODY_FAT and a scale icon for everything else.
                    if (site.isCircumference) {
                        MeasurementSiteFigure(site, data.settings.bodyGender, Modifier.fillMaxSize())
                    } else {
                        Icon(
                            if (site == MeasurementSite.BODY_FAT) Icons.Filled.Percent else Icons.Filled.MonitorWeight,
                            contentDescription = null,
                            modifier = Modifier.size(54.dp),
                            tint = accentText(),
                        )
                    }
                }
                // minLines = 2 reserves two lines so shorter instructions do not shift the
                // controls below between steps.
                Text(
                    site.howTo,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    minLines = 2,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Coarse steps of 0.5 on either side of the value. The value column takes the
                // remaining width.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilledTonalIconButton(
                        onClick = { adjust(-0.5) },
                        modifier = Modifier.size(56.dp),
                    ) {
                        Icon(Icons.Filled.Remove, contentDescription = null)
                    }
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // Shows the entry or its fallback through number, with a test tag for
                            // UI tests to read it.
                            Text(
                                number(value),
                                modifier = Modifier.testTag("measureValue"),
                                maxLines = 1,
                                style = Gb.number(MaterialTheme.typography.displayLarge)
                                    .copy(fontWeight = FontWeight.ExtraBold),
                            )
                            // The unit label depends on both the site and the weight unit setting,
                            // since non-length sites can carry different units.
                            Text(
                                BodyUnits.label(site, unit),
                                modifier = Modifier.padding(bottom = 10.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // Shown only when the right side matches the left entry.
                        val sameAsLeftText = if (sameAsLeft) stringResource(R.string.same_as_left_lower) else null
                        // A previous value gives the "last" text. Without one, the first-time text
                        // appears unless the same-as-left note is already shown. Example: a
                        // previous value and a matching left side show both, joined by the
                        // separator. With no previous value and a match, only the same-as-left
                        // note appears.
                        val lastText = previous?.let { stringResource(R.string.last_x, number(it)) }
                            ?: if (sameAsLeft) null else stringResource(R.string.first_time)
                        Text(
                            listOfNotNull(sameAsLeftText, lastText).joinToString(" \u00b7 "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    FilledTonalIconButton(
                        onClick = { adjust(0.5) },
                        modifier = Modifier.size(56.dp),
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                }
                // Fine steps of 0.1 go through the same adjust, so they share its fallback base
                // and the clamp at 0.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { adjust(-0.1) }) {
                        Text("\u22120.1")
                    }
                    OutlinedButton(onClick = { adjust(0.1) }) {
                        Text("+0.1")
                    }
                }
                // heightIn(min = 48.dp) keeps the date row at least a standard touch-target
                // height.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.date),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The chip shows the session date in medium format and opens the picker, which
                    // is composed outside the dialog below.
                    AssistChip(
                        onClick = { datePickerShown = true },
                        label = { Text(Dates.medium(Instant.ofEpochMilli(dateMillis))) },
                    )
                }
            }
        }
    }

    /**
     * The picker returns an ISO day. It is turned into that day's local midnight in millis, which
     * isoDate converts back to the same day, so the chip, the picker and the saved records stay on
     * one date.
     */
    if (datePickerShown) {
        NativeDatePickerDialog(
            iso = isoDate,
            locale = context.languageLocale(strings),
            onDismiss = { datePickerShown = false },
            onConfirm = { iso ->
                dateMillis = LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                datePickerShown = false
            },
        )
    }
}

/**
 * Card that combines a title, the body glass graphic with a readout, a date picker button, series
 * chips, a series view or an overview of every site, and an add button. Selection and adds are
 * passed up through callbacks, while the picked date is kept here and reported through
 * onDateSelected.
 */
@Composable
private fun HeroCard(
    data: StoredData,
    statistics: BodyStatistics,
    selectedSite: MeasurementSite?,
    onSelectSite: (MeasurementSite?) -> Unit,
    onDateSelected: (String) -> Unit,
    onAdd: () -> Unit,
    onEdit: (BodyMeasurement) -> Unit,
    // Tapping a site that has a recorded value opens its history in the series card below.
    onJumpToSite: (MeasurementSite) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = localizedStrings()
    val context = LocalContext.current
    // The language tag passed to Dates.label so the date button follows the app language rather
    // than the device locale.
    val languageCode = strings.language.languageTag
    val unit = data.settings.weightUnit
    // Starts at Dates.isoDate() and is held with plain remember. It changes only when the picker
    // confirms, and then the parent is told through onDateSelected.
    val selectedDate = remember { mutableStateOf(Dates.isoDate()) }
    // Controls the date picker composed after the card.
    val datePickerPresented = remember { mutableStateOf(false) }
    val headlineFont = FontFamily(Font(R.font.fraunces_medium))
    val displayFont = FontFamily(Font(R.font.manrope_extra_bold))
    // Body hero gradient: soft sage wash top-left, peach wash bottom-right.
    val heroBrush = Brush.linearGradient(
        listOf(
            lerp(AppColors.clayStrong, AppColors.panel, 0.7f),
            AppColors.panel,
            lerp(AppColors.clay, AppColors.panel, 0.85f),
        ),
    )

    // The card container is panel, and the inner Box paints heroBrush over it. lerp(a, b, 0.7f)
    // weights b by 0.7, so the first stop keeps 30% of clayStrong and the last keeps 15% of clay,
    // with plain panel in the middle. linearGradient runs from the top-left corner to the
    // bottom-right by default.
    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 2.dp, shape = AppShapes.card),
        shape = AppShapes.card,
        colors = CardDefaults.elevatedCardColors(containerColor = AppColors.panel),
        border = BorderStroke(1.dp, AppColors.gridLine),
    ) {
        Box(
            Modifier.background(heroBrush),
        ) {
            // One padded column spaced by AppSpacing.major holds every section of the card in
            // order.
            Column(Modifier.padding(AppSpacing.major), verticalArrangement = Arrangement.spacedBy(AppSpacing.major)) {
                Text(
                    strings.bodyMeasurementsTitle,
                    style = AppTextStyles.section,
                    color = AppColors.muted,
                    fontFamily = headlineFont,
                )

                // The graphic and its site readout share the card's unit and headline font.
                BodyGlassWithReadout(data = data, unit = unit, headlineFont = headlineFont)

                // Opens the picker. The button's label always shows the locally held selectedDate.
                OutlinedButton(
                    onClick = { datePickerPresented.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.button,
                    border = BorderStroke(1.dp, AppColors.gridLine),
                    contentPadding = PaddingValues(20.dp, 16.dp),
                ) {
                    Icon(AppIcon.CalendarMonth.painter(), contentDescription = null)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        Dates.label(selectedDate.value, languageCode),
                        style = AppTextStyles.rowDetail,
                    )
                }

                // The chips report the chosen site through onSelectSite. The parent owns the
                // selection and passes it back in as selectedSite.
                InputChips(
                    selectedSite = selectedSite,
                    sites = data.bodyMeasurements.map { it.site }.distinct(),
                    onSelectSite = onSelectSite,
                )

                // A chosen site shows its full series with edit buttons. With no site chosen, a
                // compact list shows every site's latest value from statistics.
                if (selectedSite != null) {
                    MeasurementSeriesSection(data, selectedSite, strings, onEdit)
                } else {
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.compactCard,
                        colors = CardDefaults.elevatedCardColors(containerColor = AppColors.surface),
                        border = BorderStroke(1.dp, AppColors.gridLine),
                    ) {
                        Column(
                            Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Iterates every defined site rather than only measured ones, so sites
                            // without data still appear with "--" and lead to adding a value.
                            MeasurementSite.allCases().forEach { site ->
                                val latest = statistics.latestBySite[site]
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        // Sites with data open their history below; sites without go
                                        // straight to the measurement editor.
                                        .clickable {
                                            if (latest != null) onJumpToSite(site) else onAdd()
                                        },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        site.displayName,
                                        style = MaterialTheme.typography.titleSmall,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // The latest value is formatted in the user's unit. A missing
                                    // value shows "--" in the muted color, so empty sites read as
                                    // placeholders.
                                    Text(
                                        latest?.let { BodyUnits.displayValue(it.site, it.value, unit) }
                                            ?: "--",
                                        style = AppTextStyles.rowDetail,
                                        color = if (latest == null) AppColors.muted else AppColors.ink,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Icon(Icons.Outlined.Straighten, contentDescription = null, tint = AppColors.muted)
                                }
                            }
                        }
                    }
                }

                // Calls onAdd directly without passing a site, so the parent decides what adding
                // opens.
                Button(
                    onClick = onAdd,
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.actionButton,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.action,
                        contentColor = AppColors.onAction,
                    ),
                    contentPadding = PaddingValues(20.dp, 16.dp),
                ) {
                    Icon(AppIcon.Add.painter(), contentDescription = null)
                    Spacer(Modifier.width(10.dp))
                    Text(strings.addMeasurement, style = AppTextStyles.action, fontFamily = displayFont, color = AppColors.onAction)
                }
            }
        }
    }

    // Confirming stores the date locally, reports it, then closes. Dismissing only closes and
    // keeps the earlier date.
    if (datePickerPresented.value) {
        NativeDatePickerDialog(
            iso = selectedDate.value,
            locale = context.languageLocale(strings),
            onDismiss = { datePickerPresented.value = false },
            onConfirm = { iso ->
                selectedDate.value = iso
                onDateSelected(iso)
                datePickerPresented.value = false
            },
        )
    }
}

/** Theme-tinted body glass plus a measured-site readout beside it (built with Compose paths). */
@Composable
private fun BodyGlassWithReadout(
    data: StoredData,
    unit: WeightUnit,
    headlineFont: FontFamily,
    modifier: Modifier = Modifier,
) {
    // Both children go to TwoColumnWhenWide with UltraWideBreakpoint as its breakpoint and
    // cardGroup spacing between them.
    TwoColumnWhenWide(
        breakpoint = UltraWideBreakpoint,
        spacing = AppSpacing.cardGroup,
        modifier = modifier,
    ) {
        // The front and back captions come from the localized strings.
        BodyGlassGraphic(
            frontLabel = localizedStrings().front,
            backLabel = localizedStrings().back,
            modifier = Modifier.fillMaxWidth(),
        )
        // The readout receives the same data and unit as the rest of the card.
        HeroMeasurementReadout(data = data, unit = unit, headlineFont = headlineFont)
    }
}

@Composable
private fun HeroMeasurementReadout(
    data: StoredData,
    unit: WeightUnit,
    headlineFont: FontFamily,
    modifier: Modifier = Modifier,
) {
    // The selection is kept as the site's raw string, which rememberSaveable can store as-is, and
    // it starts at CHEST. A null value stands for the "latest" chip.
    var selectedSite by rememberSaveable { mutableStateOf<String?>(MeasurementSite.CHEST.rawValue) }
    // Only the records whose site raw value equals the selection are kept, in stored order.
    val measurements = data.bodyMeasurements.filter { it.site.rawValue == selectedSite }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(AppSpacing.minor)) {
        Text(
            localizedStrings().measuredSites,
            style = AppTextStyles.fieldLabel,
            color = AppColors.muted,
        )
        // Chips exist only for sites that have at least one stored record, in order of first
        // appearance. The default CHEST selection therefore has no visible chip until chest has
        // been measured.
        SiteCarousel(
            sites = data.bodyMeasurements.map { it.site }.distinct(),
            selectedSite = selectedSite,
            strings = localizedStrings(),
            onSelect = { selectedSite = it },
        )
        // With no matching records a placeholder appears. Otherwise one row is drawn per matching
        // record in stored order.
        if (measurements.isEmpty()) {
            Text(
                localizedStrings().noSavedSite,
                style = AppTextStyles.rowDetail,
                color = AppColors.muted,
            )
        } else {
            measurements.forEach { measurement ->
                MeasurementRow(measurement, unit, headlineFont)
            }
        }
    }
}

@Composable
private fun SiteCarousel(
    sites: List<MeasurementSite>,
    selectedSite: String?,
    strings: AppLanguageStrings,
    onSelect: (String?) -> Unit,
) {
    // A horizontally scrolling row, so any number of site chips fits on one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The first chip is selected exactly when the selection is null, and tapping it clears the
        // selection.
        FilterChip(
            selected = selectedSite == null,
            onClick = { onSelect(null) },
            label = { Text(strings.latest) },
            shape = CircleShape,
        )
        // Selection is compared by raw value, so a chip stays highlighted across recompositions
        // that rebuild the site list.
        sites.forEach { site ->
            FilterChip(
                selected = selectedSite == site.rawValue,
                onClick = { onSelect(site.rawValue) },
                label = { Text(site.label(strings)) },
                shape = CircleShape,
            )
        }
    }
}

@Composable
private fun MeasurementRow(
    measurement: BodyMeasurement,
    unit: WeightUnit,
    headlineFont: FontFamily,
) {
    val strings = localizedStrings()
    val languageCode = strings.language.languageTag
    // One record per row: site label and short date on the left, the value in the user's unit on
    // the right.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The label sits on a pill whose fill keeps 20% of chipFill blended into panel (lerp
            // fraction 0.8).
            Text(
                measurement.site.label(strings),
                style = MaterialTheme.typography.titleSmall,
                fontFamily = headlineFont,
                modifier = Modifier.background(lerp(AppColors.chipFill, AppColors.panel, 0.8f), CircleShape),
            )
            // Dates.short gets the language tag so the date follows the app language.
            Text(
                Dates.short(measurement.date, languageCode),
                style = MaterialTheme.typography.labelSmall,
                color = AppColors.muted,
            )
        }
        // displayValue gets the site and unit together, so each site's value is formatted for its
        // own kind.
        Text(
            BodyUnits.displayValue(measurement.site, measurement.value, unit),
            style = AppTextStyles.rowPrimary,
        )
        Spacer(Modifier.width(6.dp))
        Icon(Icons.Outlined.Straighten, contentDescription = null, tint = AppColors.muted)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InputChips(
    selectedSite: MeasurementSite?,
    sites: List<MeasurementSite>,
    onSelectSite: (MeasurementSite?) -> Unit,
) {
    // Filters the tracking card below even before any value is recorded.
    val strings = localizedStrings()
    // The chip list comes from allCases, not from the sites argument, so every site can be chosen
    // whether or not it has data.
    val allSites = MeasurementSite.allCases()
    // A field label above the chips, then the chips themselves.
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.minor)) {
        Text(strings.trackSeries, style = AppTextStyles.fieldLabel, color = AppColors.muted)
        // FlowRow wraps the chips onto new lines, and horizontalScroll lets the row scroll
        // sideways as well.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // "Latest" = selection cleared: the tracking card falls back to showing every measured
            // series at once instead of a single default site.
            FilterChip(
                selected = selectedSite == null,
                onClick = { onSelectSite(null) },
                label = { Text(strings.latest) },
                modifier = Modifier.testTag("bodyTrackAll"),
                shape = CircleShape,
            )
            // Each chip's test tag is built from the site's raw value, so UI tests can target one
            // site's chip.
            allSites.forEach { site ->
                FilterChip(
                    selected = selectedSite == site,
                    onClick = { onSelectSite(site) },
                    label = { Text(site.displayName) },
                    modifier = Modifier.testTag("bodyTrack_${site.rawValue}"),
                    shape = CircleShape,
                )
            }
        }
    }
}

/**
 * Series view for one site: its latest value, a line chart, and every record newest first with an
 * edit button.
 */
@Composable
private fun MeasurementSeriesSection(
    data: StoredData,
    site: MeasurementSite,
    strings: AppLanguageStrings,
    onEdit: (BodyMeasurement) -> Unit,
    modifier: Modifier = Modifier,
) {
    val unit = data.settings.weightUnit
    // The records are sorted by date text, then set number. For ISO yyyy-MM-dd strings, such as
    // those LocalDate.toString produces, text order matches calendar order. Example: sets 1 and 2
    // on the same day sort as 1, then 2, so set 2 becomes the latest.
    val rows = data.bodyMeasurements
        .filter { it.site == site }
        .sortedWith(compareBy({ it.date }, { it.setNumber }))
    // Null when the site has no records, which hides the headline row below.
    val latest = rows.lastOrNull()

    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = AppShapes.compactCard,
        colors = CardDefaults.elevatedCardColors(containerColor = AppColors.surface),
        border = BorderStroke(1.dp, AppColors.gridLine),
    ) {
        Column(
            Modifier.padding(AppSpacing.cardContent),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.minor),
        ) {
            Text(
                site.label(strings),
                style = AppTextStyles.rowPrimary,
                color = AppColors.ink,
            )

            // The site name and the latest value in the action color, drawn only when at least one
            // record exists.
            if (latest != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(site.displayName, style = AppTextStyles.rowDetail, color = AppColors.muted, modifier = Modifier.weight(1f))
                    Text(
                        BodyUnits.displayValue(site, latest.value, unit),
                        style = MaterialTheme.typography.titleMedium,
                        color = AppColors.action,
                    )
                }
            }

            // The chart receives the rows in ascending order and handles the empty case with
            // bodyEmpty itself.
            BodyCompositionLineChart(
                measurements = rows,
                unit = unit,
                emptyString = strings.bodyEmpty,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppSize.emptyStateMin),
            )

            // asReversed walks the sorted rows from the end, so the newest record is listed first.
            // Each edit button passes that exact record up to open the editor.
            rows.asReversed().forEach { measurement ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(AppSize.compactRowMin),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        Dates.relativeDay(measurement.date, strings.language.languageTag),
                        style = MaterialTheme.typography.labelSmall,
                        color = AppColors.muted,
                        modifier = Modifier.weight(1f),
                    )
                    // Every row formats its value for the same site and unit as the headline.
                    Text(BodyUnits.displayValue(site, measurement.value, unit), style = AppTextStyles.miniPrimary)
                    Spacer(Modifier.width(AppSpacing.major))
                    // Rows of one site share the same edit test tag, so a test that finds several
                    // matches gets one per record.
                    IconButton(
                        onClick = { onEdit(measurement) },
                        modifier = Modifier.size(AppSize.compactControl).testTag("measurementEdit_${measurement.site.rawValue}"),
                    ) {
                        Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(AppSize.compactIcon))
                    }
                }
            }
        }
    }
}

/**
 * Series card for one site: its latest value, an optional left-plus-right shortcut, then either an
 * empty hint or a chart with a button that passes the newest record to onEdit.
 */
@Composable
private fun MeasurementSeriesCard(
    data: StoredData,
    site: MeasurementSite,
    strings: AppLanguageStrings,
    // Logs the same value to both sides at once -- one tap instead of two identical ones.
    // Null for sites without a mirror.
    onBulkAdd: ((MeasurementEditorRequest, MeasurementEditorRequest) -> Unit)?,
    onEdit: (BodyMeasurement) -> Unit,
    modifier: Modifier = Modifier,
) {
    val unit = data.settings.weightUnit
    // Uses the same date-then-set sort as the series section, so rows.last() below is the latest
    // set of the latest day.
    val rows = data.bodyMeasurements
        .filter { it.site == site }
        .sortedWith(compareBy({ it.date }, { it.setNumber }))
    val latest = rows.lastOrNull()

    // The card's test tag includes the site's raw value so each site's card can be found
    // separately.
    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag("measurementSeries_${site.rawValue}"),
        shape = AppShapes.compactCard,
        colors = CardDefaults.elevatedCardColors(containerColor = AppColors.surface),
        border = BorderStroke(1.dp, AppColors.gridLine),
    ) {
        Column(
            Modifier.padding(AppSpacing.cardContent),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.minor),
        ) {
            Text(site.label(strings), style = AppTextStyles.rowPrimary, color = AppColors.ink)
            // The latest value in the action color, shown only when a record exists.
            if (latest != null) {
                Text(
                    BodyUnits.displayValue(site, latest.value, unit),
                    style = MaterialTheme.typography.titleMedium,
                    color = AppColors.action,
                )
            }
            // The button appears only when a handler is supplied. It builds two requests dated by
            // Dates.isoDate(), one for leftSide and one for rightSide, with no id or value, and
            // leaves it to the handler to open or save them.
            if (onBulkAdd != null) {
                OutlinedButton(
                    onClick = {
                        onBulkAdd(
                            MeasurementEditorRequest(date = Dates.isoDate(), site = site.leftSide()),
                            MeasurementEditorRequest(date = Dates.isoDate(), site = site.rightSide()),
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("measurementBulkAdd_${site.rawValue}"),
                    shape = AppShapes.pill,
                    border = BorderStroke(1.dp, AppColors.gridLine),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        "${strings.measureLeft} + ${strings.measureRight}",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // An empty series shows only the hint. The chart and the log button require at least
            // one row, and that is what makes rows.last() usable.
            if (rows.isEmpty()) {
                Text(
                    strings.bodyEmpty,
                    style = AppTextStyles.rowDetail,
                    color = AppColors.muted,
                    modifier = Modifier.padding(vertical = 10.dp),
                )
            } else {
                BodyCompositionLineChart(
                    measurements = rows,
                    unit = unit,
                    emptyString = strings.bodyEmpty,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = AppSize.chartAreaMin),
                )
                // Passes the newest record to onEdit rather than a blank request, so the caller
                // receives the latest entry for this site.
                OutlinedButton(
                    onClick = { onEdit(rows.last()) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("measurementLog_${site.rawValue}"),
                    shape = AppShapes.actionButton,
                    border = BorderStroke(1.dp, AppColors.gridLine),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    Icon(AppIcon.Add.painter(), contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(strings.logNow, style = AppTextStyles.rowPrimary)
                }
            }
        }
    }
}

/**
 * Compact history: the most recent records in list order, newest first, each with an edit button.
 */
@Composable
private fun BodyMeasurementHistory(
    measurements: List<BodyMeasurement>,
    unit: WeightUnit,
    strings: AppLanguageStrings,
    onEdit: (BodyMeasurement) -> Unit,
) {
    // takeLast keeps the final entries in stored order without sorting, and asReversed lists them
    // from the end. Example: with a limit of 5 and 8 records, entries 8, 7, 6, 5 and 4 are shown
    // in that order.
    val previews = measurements.takeLast(AppLimits.bodyMeasureHistoryPreview).asReversed()
    ElevatedCard(
        modifier = Modifier.testTag("bodyHistory"),
        shape = AppShapes.compactCard,
        colors = CardDefaults.elevatedCardColors(containerColor = AppColors.surface),
        border = BorderStroke(1.dp, AppColors.gridLine),
    ) {
        Column(Modifier.padding(AppSpacing.cardContent), verticalArrangement = Arrangement.spacedBy(AppSpacing.minor)) {
            Text(strings.history, style = MaterialTheme.typography.titleSmall)
            // No records means a single hint line in place of the rows.
            if (previews.isEmpty()) {
                Text(strings.noMeasurementsYet, style = AppTextStyles.tinyDetail, color = AppColors.muted)
            } else {
                previews.forEach { measurement ->
                    Row(Modifier.fillMaxWidth().height(AppSize.compactRowMin), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(Dates.relativeDay(measurement.date, strings.language.languageTag), style = MaterialTheme.typography.labelSmall, color = AppColors.muted)
                            Text(measurement.site.label(strings), style = AppTextStyles.miniPrimary)
                        }
                        // Each value is formatted for its own site, since this list mixes sites.
                        Text(BodyUnits.displayValue(measurement.site, measurement.value, unit), style = AppTextStyles.rowDetail)
                        // The edit button hands that record to onEdit.
                        IconButton(onClick = { onEdit(measurement) }, modifier = Modifier.size(AppSize.compactControl).testTag("measurementEdit_${measurement.site.rawValue}")) {
                            Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(AppSize.compactIcon))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bottom sheet for adding or editing one record. Its state is seeded once through remember, so
 * later changes to the existing* arguments do not reset fields while the sheet is open. It builds
 * one BodyMeasurement on save and closes itself after saving or deleting.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MeasurementEditorSheet(
    settings: AppSettings,
    existingId: String?,
    existingDate: String,
    existingSite: MeasurementSite,
    existingValue: Double?,
    onSave: (BodyMeasurement) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val strings = localizedStrings()
    val context = LocalContext.current
    val unit = settings.weightUnit
    // A present id means editing, which changes the title and shows the delete button.
    val isEditing = existingId != null
    val date = remember { mutableStateOf(existingDate) }
    val site = remember { mutableStateOf(existingSite) }
    // An existing value is shown formatted for its site and the current unit. A new record starts
    // with "0" for BODY_RECOMPOSITION and with empty text for other sites.
    val value = remember {
        mutableStateOf(
            existingValue?.let { BodyUnits.displayValue(existingSite, it, unit) }
                ?: if (existingSite == MeasurementSite.BODY_RECOMPOSITION) "0" else "",
        )
    }
    // An edited record keeps its own set number. Otherwise the set number is suggested from what
    // is already stored for this site and date, falling back to 1.
    val setText = remember {
        // The existingId != null check inside the lookup keeps a new record, whose id is null,
        // from matching a stored record with a null id. The lookup reads the record list from
        // settings.
        mutableStateOf(
            (
                settings.bodyMeasurements.firstOrNull { existingId != null && it.id == existingId }?.setNumber
                    ?: inferredNextSetNumber(existingSite, existingDate, settings)
                    ?: 1
                ).toString(),
        )
    }
    // Controls the date picker composed after the sheet.
    val datePickerPresented = remember { mutableStateOf(false) }

    // Recomputed on each keystroke from the field text, so validity and the saved value follow the
    // latest input.
    val numericValue = number(value.value)
    // Saving needs a positive number and a measurable site. isError below applies only to
    // non-blank text, so an empty field disables Save without an error outline.
    val valid = numericValue > 0.0 && site.value.isMeasurable
    // Only digits are kept, then parsed, with a floor of 1. Examples: "3a" gives 3, "-2" gives 2,
    // "0" gives 1, and "" or a digit run too long for Int gives null and so 1.
    val setNumber = setText.value.filter(Char::isDigit).toIntOrNull()?.coerceAtLeast(1) ?: 1

    // The sheet is dismissed through onDismiss from a swipe, an outside tap or either action
    // button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = AppColors.panel,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(AppSpacing.screenHorizontal, AppSpacing.minor, AppSpacing.screenHorizontal, AppSpacing.sheetBottom)
                .testTag("measurementEditor"),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.itemGap),
        ) {
            // The title depends only on whether an id was given.
            Text(if (isEditing) strings.editMeasurement else strings.addMeasurement, style = AppTextStyles.rowPrimary)

            // Opens the picker. The label shows the current draft date in the app language.
            OutlinedButton(
                onClick = { datePickerPresented.value = true },
                modifier = Modifier.fillMaxWidth().testTag("measurementDate"),
                shape = AppShapes.chip,
            ) {
                Text(Dates.label(date.value, strings.language.languageTag))
            }

            // The text is stored exactly as typed. Parsing happens in numericValue, so partial
            // input such as a trailing separator stays editable.
            OutlinedTextField(
                value = value.value,
                onValueChange = { value.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("measurementValue"),
                label = {
                    Text(strings.value + " · " + BodyUnits.unitSymbol(site.value, unit).ifEmpty { "" })
                },
                trailingIcon = {
                    IconButton(onClick = {
                        // Same site was filled on this date before (earlier set) or most recently.
                        val latest = settings.bodyMeasurements.lastOrNull { it.site == site.value }
                        if (latest != null) {
                            // This overwrites whatever is typed with the last stored value for the
                            // selected site, in list order. If that site has no record, the field
                            // stays unchanged.
                            value.value = BodyUnits.displayValue(site.value, latest.value, unit)
                        }
                    }) {
                        Icon(Icons.Outlined.Replay, contentDescription = null)
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                isError = value.value.isNotBlank() && !valid,
                singleLine = true,
            )

            // Both buttons rewrite setText from the parsed setNumber, which normalizes stray
            // characters. Example: "4" with minus gives "3". At 1, minus stays 1 because of
            // coerceAtLeast.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(strings.setNumber, style = AppTextStyles.fieldLabel, color = AppColors.muted, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = { setText.value = (setNumber - 1).coerceAtLeast(1).toString() }) {
                    Icon(AppIcon.ChevronLeft.painter(), contentDescription = null)
                }
                Text(setNumber.toString(), modifier = Modifier.padding(horizontal = 12.dp))
                OutlinedButton(onClick = { setText.value = (setNumber + 1).toString() }) {
                    Icon(AppIcon.ChevronRight.painter(), contentDescription = null)
                }
            }

            // The three last records for the site in stored order are picked first, and only those
            // three are then sorted by date and set. Which three appear depends on list order, not
            // on date.
            val previews = settings.bodyMeasurements
                .filter { it.site == site.value }
                .takeLast(3)
                .sortedWith(compareBy({ it.date }, { it.setNumber }))
            // The section is hidden when the selected site has no records.
            if (previews.isNotEmpty()) {
                Text(strings.recentMeasurements, style = AppTextStyles.fieldLabel, color = AppColors.muted)
                previews.forEach { measurement ->
                    Row {
                        // The raw stored date string is shown unformatted.
                        Text(measurement.date, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                        Text(measurement.site.label(strings), style = AppTextStyles.tinyStrong, modifier = Modifier.weight(1f))
                        Text(BodyUnits.displayValue(measurement.site, measurement.value, unit), style = AppTextStyles.rowDetail)
                    }
                }
            }

            // Delete sits to the left of Save and exists only when editing.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (isEditing) {
                    // isEditing guarantees existingId is non-null here. Delete is called first,
                    // then the sheet closes.
                    TextButton(
                        onClick = {
                            onDelete(existingId!!)
                            onDismiss()
                        },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.testTag("measurementDelete"),
                    ) {
                        Icon(AppIcon.Delete.painter(), contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(strings.delete)
                    }
                }
                // The draft keeps existingId, so an edit replaces its record and a null id adds a
                // new one through upsert. It carries numericValue and the cleaned setNumber, and
                // Save stays disabled until valid holds.
                Button(
                    onClick = {
                        onSave(
                            BodyMeasurement(
                                id = existingId,
                                date = date.value,
                                site = site.value,
                                value = numericValue,
                                setNumber = setNumber,
                            ),
                        )
                        onDismiss()
                    },
                    enabled = valid,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("measurementSave"),
                ) {
                    Text(strings.save)
                }
            }
        }
    }

    // Confirming replaces only the draft date. Nothing is saved until Save is pressed.
    if (datePickerPresented.value) {
        NativeDatePickerDialog(
            iso = date.value,
            locale = context.languageLocale(strings),
            onDismiss = { datePickerPresented.value = false },
            onConfirm = {
                date.value = it
                datePickerPresented.value = false
            },
        )
    }
}

/**
 * Next set number for a site and date: the highest stored set on that date plus one, or null when
 * there is none, which the caller turns into 1. Example: sets 1 and 2 exist on that date, so the
 * result is 3.
 */
private fun inferredNextSetNumber(site: MeasurementSite, date: String, settings: AppSettings): Int? =
    settings.bodyMeasurements
        .filter { it.date == date && it.site == site }
        .maxOfOrNull { it.setNumber }
        ?.let { it + 1 }

/**
 * Returns the site's displayName whatever strings are passed.
 */
@Composable
private fun MeasurementSite.label(strings: AppLanguageStrings): String = displayName

/**
 * Each of these getters checks isChinese on every read and returns Chinese or English text, so a
 * language switch applies on the next recomposition without cached strings.
 */
private val AppLanguageStrings.bodyMeasurementsTitle: String
    get() = if (isChinese) "身体测量" else "Body Measurements"

private val AppLanguageStrings.latest: String
    get() = if (isChinese) "最新" else "Latest"

private val AppLanguageStrings.trackSeries: String
    get() = if (isChinese) "添加记录" else "Add record"

private val AppLanguageStrings.bodyTrackTitle: String
    get() = if (isChinese) "身体跟踪" else "BODY TRACKING"

private val AppLanguageStrings.measuredSites: String
    get() = if (isChinese) "已测量部位" else "Measured sites"

private val AppLanguageStrings.latestComposition: String
    get() = if (isChinese) "最新构成" else "Latest composition"

private val AppLanguageStrings.front: String
    get() = if (isChinese) "正面" else "Front"

private val AppLanguageStrings.back: String
    get() = if (isChinese) "背面" else "Back"

private val AppLanguageStrings.measureSession: String
    get() = if (isChinese) "测量" else "Measure"

private val AppLanguageStrings.measureCancel: String
    get() = if (isChinese) "取消" else "Cancel"

private val AppLanguageStrings.measureLeft: String
    get() = if (isChinese) "左" else "Left"

private val AppLanguageStrings.measureRight: String
    get() = if (isChinese) "右" else "Right"

/**
 * Label for the button that passes a site's newest record to onEdit in MeasurementSeriesCard.
 */
private val AppLanguageStrings.logNow: String
    get() = if (isChinese) "记录" else "Log this"

/**
 * Shared by the series views' empty state and the line chart's empty text.
 */
private val AppLanguageStrings.bodyEmpty: String
    get() = if (isChinese) "还没有记录，先测一次。" else "No measurements yet. Take one."

private val AppLanguageStrings.noMeasurementsYet: String
    get() = if (isChinese) "还没有测量" else "No measurements yet"

private val AppLanguageStrings.editMeasurement: String
    get() = if (isChinese) "编辑测量" else "Edit measurement"

private val AppLanguageStrings.recentMeasurements: String
    get() = if (isChinese) "最近测量" else "Recent measurements"

private val AppLanguageStrings.savedMeasurement: String
    get() = if (isChinese) "测量已保存" else "Measurement saved"

private val AppLanguageStrings.deletedMeasurement: String
    get() = if (isChinese) "测量已删除" else "Measurement deleted"

private val AppLanguageStrings.last30Days: String
    get() = if (isChinese) "最近 30 天" else "Last 30 days"

/**
 * Label of the set-number stepper in the editor sheet.
 */
private val AppLanguageStrings.setNumber: String
    get() = if (isChinese) "组数" else "Set"
