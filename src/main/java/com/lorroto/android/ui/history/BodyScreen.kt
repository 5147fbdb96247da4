/*
 * Renders the body-measurement part of history: a main list of measured sites with their latest
 * values and deltas over a chosen range, a detail screen for one site, a step-by-step session
 * dialog for entering values, a by-date browser with multi-select delete, and a dialog for
 * viewing, editing, moving or deleting one day's record. Data comes from the model's stored data
 * and passes through the BodyRecords, BodyUnits and FreeTier helpers before it is drawn. Writes go
 * back only through the model's add, update and delete calls. Dialog state lives in saveable
 * holders created by the parent and passed down as MutableState, so child rows change the parent's
 * selection, pending ids and open record directly. Non-Pro users are stopped at gated ranges,
 * older history and locked days by model.requirePro.
 */
package com.lorroto.android.ui.history

import androidx.annotation.StringRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import java.time.ZoneOffset
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.HealthConnectClient
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.BodyTrendRange
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.Instant
import java.util.ArrayList
import java.util.HashMap
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.lorroto.android.R
import com.lorroto.android.ui.HealthConnectRoute
import com.lorroto.core.BodyRecords
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.ui.MeasurementSiteRoute
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.semantics
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.BodyUnits
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.core.FreeTier
import com.lorroto.core.MeasurementRecord
import java.time.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.style.TextAlign
import com.lorroto.android.number
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.core.MeasurementSource
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.FilterChip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.RemoveCircle
import com.lorroto.android.ui.common.CompactNumberField

@Composable
fun BodyContent(model: AppModel, nav: Navigator, data: StoredData, prefs: HistoryPrefs) {
    // Starts on SINCE_LAST and is saved across recreation. The same holder goes to the range
    // buttons and to both site lists, so one choice drives every delta on the screen.
    val trendRange = rememberSaveable { mutableStateOf(BodyTrendRange.SINCE_LAST) }
    val showDays = rememberSaveable { mutableStateOf(false) }
    val unit = data.settings.weight.unit
    // Read once per composition, so every relative date, delta and free-tier check on this screen
    // compares against the same instant.
    val now = model.now()
    val context = LocalContext.current
    // Health Connect import is offered only when the SDK reports itself available.
    val showHealth = remember {
        // Any exception from the SDK status check counts as unavailable. Because remember has no
        // keys, the check runs once while this composable stays in place and is not repeated on
        // recomposition.
        runCatching {
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        }.getOrDefault(false)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("body"),
        contentPadding = PaddingValues(
            start = Gb.screenPadding,
            top = 4.dp,
            end = Gb.screenPadding,
            bottom = 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // showDays is passed as showAllDaysExpanded. The by-date row sets it to true, which opens
        // the dialog below.
        bodyContentItems(data, unit, showHealth, now, model, prefs, trendRange, nav, showDays)
    }
    // The dialog sits outside the LazyColumn, so scrolling the list never disposes it. Its dismiss
    // callback only clears the flag.
    if (showDays.value) {
        MeasurementDaysDialog(model) { showDays.value = false }
    }
}

private fun LazyListScope.bodyContentItems(
    data: StoredData,
    weightUnit: WeightUnit,
    showHealth: Boolean,
    now: Instant,
    model: AppModel,
    prefs: HistoryPrefs,
    rangeSelection: MutableState<BodyTrendRange>,
    navigator: Navigator,
    showAllDaysExpanded: MutableState<Boolean>,
) {
    // Most recent circumference measurement date
    val latest = data.measurements.filter { it.site.isCircumference }.maxOfOrNull { it.date }
    // Only circumference sites count here. A user who has logged only weight or body fat sees no
    // "last measured" line.
    if (latest != null) {
        item(key = "last") {
            Text(
                stringResource(R.string.last_measured_x, Dates.relative(latest, now)),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // Shape visual
    item(key = "shape") { BodyShapeCard(model, data, prefs) }
    // Range picker
    item(key = "range") {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().testTag("bodyRange")) {
            rangeButtons(model, rangeSelection)
        }
    }
    // Asymmetries
    val asym = BodyRecords.asymmetries(data.measurements, weightUnit)
    items(asym) { AsymmetryRow(it) }

    // Tape measure
    item(key = "tapeHeader") { measurementsHeader() }
    // Both site cards read rangeSelection.value inside their item, so changing the range
    // recomposes both cards with the new deltas.
    item(key = "tape") { circumferenceSites(data, now, weightUnit, navigator, rangeSelection) }

    // Composition
    item(key = "compositionHeader") { bodyCompositionHeader() }
    item(key = "composition") { weightAndFatSites(data, now, weightUnit, navigator, rangeSelection) }

    // Per-day browser
    if (data.measurements.isNotEmpty()) {
        // The per-day browser row is added only when at least one measurement exists, so the days
        // dialog can open only when there is data.
        item(key = "days") {
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("measurementDays"),
                shape = RoundedCornerShape(22.dp),
                color = Gb.card(),
                onClick = { showAllDaysExpanded.value = true },
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.CalendarMonth, null, tint = accentText())
                    Text(stringResource(R.string.by_date), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // Counts days with BodyRecords.dayCount in the current zone, and the same
                    // number selects the plural form and fills it.
                    val dayCount = BodyRecords.dayCount(data.measurements, zone())
                    Text(
                        pluralStringResource(R.plurals.n_days, dayCount, dayCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }

    // Health Connect body sync
    if (showHealth) {
        // Both Health Connect rows are added only when the SDK check above succeeded. The on/off
        // label and the note below both follow settings.healthBodySync.
        item(key = "health") {
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("healthBodySync"),
                shape = RoundedCornerShape(22.dp),
                color = Gb.card(),
                onClick = { navigator.open(HealthConnectRoute) },
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.MonitorHeart, null, tint = accentText())
                    Text(stringResource(R.string.weight_body_fat_from_hc), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    Text(
                        stringResource(if (data.settings.healthBodySync) R.string.on else R.string.off),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item(key = "healthNote") {
            Text(
                stringResource(if (data.settings.healthBodySync) R.string.hc_body_sync_on else R.string.hc_body_sync_off),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.rangeButtons(model: AppModel, state: MutableState<BodyTrendRange>) {
    // Buttons follow the enum's declaration order. Index and size give each button its shape in
    // the segmented row.
    val entries = BodyTrendRange.entries
    entries.forEachIndexed { index, item ->
        val selected = state.value == item
        // A free range is always selectable. A gated range is selectable only for Pro. Otherwise
        // the selection stays unchanged and the Pro prompt opens.
        val onClick: () -> Unit = {
            if (model.isPro.value || item.isFree) {
                state.value = item
            } else {
                model.requirePro(ProFeature.HISTORY)
            }
        }
        // itemShape rounds only the outer ends. For example, with three ranges, index 0 gets the
        // rounded start and index 2 gets the rounded end.
        val shape = SegmentedButtonDefaults.itemShape(index, entries.size)
        SegmentedButton(
            selected = selected,
            onClick = onClick,
            shape = shape,
            // Icon shown only when the range is Pro-gated and not yet unlocked.
            icon = {
                if (LocalPro.current.not() && item.isFree.not()) {
                    // The lock icon reads LocalPro.current, while the click handler above checks
                    // model.isPro.value.
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = stringResource(R.string.pro),
                        modifier = Modifier.size(16.dp),
                    )
                }
            },
            label = {
                Text(item.getTitle(), maxLines = 1)
            },
        )
    }
}

@Composable
private fun LazyItemScope.circumferenceSites(
    data: StoredData,
    instant: Instant,
    weightUnit: WeightUnit,
    navigator: Navigator,
    state: MutableState<BodyTrendRange>,
) {
    // The tape card lists every site in MeasurementSite.circumferences in that list's order.
    val sites = MeasurementSite.circumferences
    val range = state.value
    SiteList(sites, data, range, instant, weightUnit) {
        val rawVal = it.rawValue
        // The route carries the site's rawValue string, not the enum, so the detail screen must
        // map it back to a site.
        val route = MeasurementSiteRoute(rawVal)
        navigator.open(route)
    }
}

@Composable
private fun LazyItemScope.weightAndFatSites(
    data: StoredData,
    instant: Instant,
    weightUnit: WeightUnit,
    navigator: Navigator,
    state: MutableState<BodyTrendRange>,
) {
    // The composition card always shows exactly these two sites, weight first.
    val sites = listOf(MeasurementSite.WEIGHT, MeasurementSite.BODY_FAT)
    val range = state.value
    SiteList(sites, data, range, instant, weightUnit) {
        val rawVal = it.rawValue
        val route = MeasurementSiteRoute(rawVal)
        navigator.open(route)
    }
}

@Composable
private fun SiteList(
    sites: List<MeasurementSite>,
    data: StoredData,
    range: BodyTrendRange,
    now: Instant,
    unit: WeightUnit,
    onOpen: (MeasurementSite) -> Unit,
) {
    Surface(shape = RoundedCornerShape(22.dp), color = Gb.card()) {
        Column {
            sites.forEachIndexed { index, site ->
                val history = data.history(site)
                SiteRow(site, history, range, now, unit) { onOpen(site) }
                // Dividers go only between rows. With two sites, one divider is drawn, after index
                // 0.
                if (index < sites.size - 1) {
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
    }
}

@Composable
private fun SiteRow(
    site: MeasurementSite,
    list: List<BodyMeasurement>,
    range: BodyTrendRange,
    now: Instant,
    unit: WeightUnit,
    onClick: () -> Unit,
) {
    // range.delta works on stored values and returns null when the range has nothing to compare. A
    // non-null result is converted to the display unit and rounded to one decimal before it is
    // coloured or shown.
    val delta = range.delta(list, now, zone())?.let {
        BodyUnits.round1(BodyUnits.display(it, site, unit))
    }
    // Grey for no change or no delta. Otherwise the colour depends on direction: for a site with
    // lowerIsBetter true, a delta of -1.2 gives (true == true), so the accent colour; +1.2 gives
    // (false == true), so the warm-up colour.
    val deltaColor = when {
        delta == null || delta == 0.0 -> MaterialTheme.colorScheme.onSurfaceVariant
        (delta < 0) == site.lowerIsBetter -> accentText()
        else -> Gb.warmupContent()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("site-${site.rawValue}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = site.displayName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            Text(
                text = list.lastOrNull()?.let { Dates.dayMonth(it.date) } ?: stringResource(R.string.not_measured),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A sparkline needs at least two points. It uses at most the last eight raw stored values,
        // taken before any unit conversion.
        if (list.size > 1) {
            Sparkline(
                values = list.takeLast(8).map { it.value },
                color = deltaColor,
                modifier = Modifier.size(width = 64.dp, height = 26.dp),
            )
        }
        Column(
            modifier = Modifier.widthIn(min = 78.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = list.lastOrNull()?.let { BodyUnits.text(it.value, site, unit) } ?: "\u2013",
                style = Gb.number(MaterialTheme.typography.titleMedium),
            )
            if (delta != null) {
                DeltaText(delta = delta, lowerIsBetter = site.lowerIsBetter)
            }
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementSiteDetail(model: AppModel, nav: Navigator, site: MeasurementSite) {
    // Nothing is shown until the stored data has loaded.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    var showMeasure by rememberSaveable { mutableStateOf(false) }
    // Epoch day of the record being edited, or null when no record dialog is open.
    val editDayState = rememberSaveable { mutableStateOf<Long?>(null) }
    // Delegated to the saveable holder above, so setting it here also updates the state handed to
    // the history rows.
    var editDay by editDayState
    val unit = data.settings.weight.unit
    val now = model.now()
    val history = data.history(site)
    // Pro status also goes to the item builder as fullHistory, which hides the locked-history rows
    // for Pro users.
    val pro = LocalPro.current
    // Without pro access only the free-tier window of the history stays visible.
    val visible = FreeTier.visibleMeasurements(history, pro, now, zone())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(site.displayName) },
                navigationIcon = {
                    IconButton(onClick = nav::back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { showMeasure = true }) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .fillMaxSize()
                .testTag("siteDetail"),
            contentPadding = PaddingValues(start = Gb.screenPadding, end = Gb.screenPadding, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The older-measurements notice appears only when the free-tier window actually hid
            // some records. Pro users never see it.
            measurementSiteItems(site, unit, data, model, history, visible, pro, editDayState)
        }
    }

    // The session dialog gets only this site, so it has a single step and its first button is
    // Done.
    if (showMeasure) {
        MeasureSessionDialog(model, listOf(site)) {
            showMeasure = false
        }
    }
    // The stored epoch day is turned back into a date, and the record kind is derived from the
    // site. Closing the record dialog clears the day, which removes the dialog.
    editDay?.let { day ->
        MeasurementRecordDialog(
            model,
            LocalDate.ofEpochDay(day),
            MeasurementRecord.Kind.of(site),
        ) {
            editDay = null
        }
    }
}

// Detail list for one body measurement site: a trend chart, the how-to text and the dated
// history with swipe-to-delete.
private fun LazyListScope.measurementSiteItems(
    site: MeasurementSite,
    unit: WeightUnit,
    data: StoredData,
    model: AppModel,
    allSite: List<BodyMeasurement>,
    site2: List<BodyMeasurement>,
    fullHistory: Boolean,
    selectedDay: MutableState<Long?>,
) {
    item(key = "chart") {
        GbCard {
            // A chart needs at least two visible points. With zero or one point, a prompt to log
            // two measurements appears instead.
            if (site2.size > 1) {
                // Y values are converted to the display unit, while xs stay epoch milliseconds.
                // Both lists come from site2 in the same order, so index i matches across xs,
                // values and valueText.
                val values = site2.map { BodyUnits.display(it.value, site, unit) }
                val resources = LocalResources.current
                LineChart(
                    xs = site2.map { it.date.toEpochMilli() },
                    values = values,
                    xLabel = { v -> Dates.dayMonth(Instant.ofEpochMilli(v)) },
                    yLabel = { v -> number(v) },
                    valueText = { index ->
                        "${Dates.medium(site2[index].date)} · ${BodyUnits.text(site2[index].value, site, unit)}"
                    },
                    description =
                        resources.getString(
                            R.string.x_trend_from_x_to_x,
                            site.displayName,
                            BodyUnits.text(site2.first().value, site, unit),
                            BodyUnits.text(site2.last().value, site, unit),
                        ),
                )
            } else {
                Text(stringResource(R.string.log_two_measurements), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // All-time trend row; tapping it asks for Pro.
            if (!fullHistory && site2.size < allSite.size) {
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clickable { model.requirePro(ProFeature.HISTORY) }
                            .padding(top = 12.dp)
                            .heightIn(min = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.all_time_trend), modifier = Modifier.weight(1f))
                    ProBadge()
                }
            }
        }
    }

    item(key = "howHeader") {
        Text(
            stringResource(R.string.how_to_measure),
            modifier = Modifier.padding(start = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    item(key = "how") {
        GbCard {
            if (site.isCircumference) {
                MeasurementSiteFigure(
                    site = site,
                    gender = data.settings.bodyGender,
                    modifier = Modifier.fillMaxWidth().height(190.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    site.howTo,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(site.howTo, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    item(key = "historyHeader") {
        Text(
            stringResource(R.string.history),
            modifier = Modifier.padding(start = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    item(key = "history") {
        Surface(shape = Gb.cardShape, color = Gb.card()) {
            Column {
                if (site2.isEmpty()) {
                    Text(
                        stringResource(R.string.not_measured),
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Reversed, so the newest reading is on top and siteHistory-0 tags the newest row.
                // key(measurement.id) keeps each row's swipe state tied to its record when the
                // list shifts.
                site2.asReversed().forEachIndexed { index, measurement ->
                    key(measurement.id) {
                        // A swipe deletes this single measurement at once, with no confirmation,
                        // unlike the by-date browser.
                        SwipeToDelete(onDelete = { deleteMeasurement(model, measurement) }) {
                            Row(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .background(Gb.card())
                                        .clickable(
                                            onClickLabel = stringResource(R.string.open_day),
                                        ) {
                                            // The tap turns the measurement instant into a
                                            // calendar day in zone() and stores its epoch day,
                                            // which makes the detail screen open the record dialog
                                            // for that day.
                                            selectedDay.value = measurement.date.atZone(zone()).toLocalDate().toEpochDay()
                                        }
                                        .padding(horizontal = 16.dp, vertical = 12.dp)
                                        .semantics(mergeDescendants = true) {}
                                        .testTag("siteHistory-$index"),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(Dates.medium(measurement.date))
                                if (measurement.source == MeasurementSource.HEALTH) {
                                    Icon(
                                        Icons.Default.Favorite,
                                        contentDescription = stringResource(R.string.from_health_connect),
                                        modifier = Modifier.size(12.dp),
                                        tint = Gb.heart,
                                    )
                                }
                                Spacer(Modifier.weight(1f))
                                Text(
                                    number(BodyUnits.round1(BodyUnits.display(measurement.value, site, unit))),
                                    style = Gb.number(MaterialTheme.typography.bodyLarge).copy(fontWeight = FontWeight.Normal),
                                )
                            }
                        }
                    }
                    // The index comes from the reversed list, which is the same size, so no
                    // divider follows the oldest row.
                    if (index < site2.size - 1) {
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                    }
                }
            }
        }
    }

    // The number of records the free-tier window hid. It is zero when visible and full history are
    // the same size.
    val hiddenCount = allSite.size - site2.size
    if (hiddenCount > 0 && !fullHistory) {
        item(key = "older") {
            OlderMeasurementsRow(model, hiddenCount)
        }
    }
}

private fun deleteMeasurement(model: AppModel, measurement: BodyMeasurement) {
    // Deletes exactly one id through the model. The row vanishes when the store emits data without
    // it.
    model.deleteMeasurements(listOf(measurement.id))
}

@Composable
private fun OlderMeasurementsRow(model: AppModel, count: Int) {
    // Remembered per model, so the card's click lambda stays the same object across
    // recompositions.
    val openPaywall: () -> Unit = remember(model) { { model.requirePro(ProFeature.HISTORY) } }
    GbCard(modifier = Modifier.testTag("olderMeasurementsPro"), onClick = openPaywall) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = null,
                tint = accentText(),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    pluralStringResource(R.plurals.n_older_measurements, count, count),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(
                        R.string.free_shows_last_x_months,
                        2L,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            ProBadge()
        }
    }
}

@Composable
fun MeasureSessionDialog(
    model: AppModel,
    sites: List<MeasurementSite>,
    onDismiss: () -> Unit,
) {
    // Nothing is shown, and no state is created, until the stored data has loaded.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val unit = data.settings.weight.unit
    // Index of the site being measured. It only moves forward through advance and back through the
    // Back button.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Entered values are keyed by site rawValue strings. The saver copies them into a HashMap to
    // save them and back into a snapshot map on restore, so later writes still trigger
    // recomposition.
    val values = rememberSaveable(
        saver = Saver<SnapshotStateMap<String, Double>, HashMap<String, Double>>(
            save = { HashMap(it) },
            restore = { restored -> mutableStateMapOf<String, Double>().apply { putAll(restored) } },
        ),
    ) { mutableStateMapOf<String, Double>() }
    // Fixed at the first composition and saved, so every reading in the session gets this time,
    // even if the dialog is rotated or finished minutes later.
    val startedAt by rememberSaveable { mutableLongStateOf(model.now().toEpochMilli()) }
    var isConfirming by rememberSaveable { mutableStateOf(false) }
    // Set once the last step saves. After that advance does nothing, so a second tap on Done
    // cannot add the session twice.
    var finished by rememberSaveable { mutableStateOf(false) }

    // Clamps the index into the list. sites must not be empty: with no sites the range is 0..-1,
    // and coerceIn throws on an empty range.
    fun siteNow(): MeasurementSite = sites[index.coerceIn(sites.indices)]

    // The latest stored value for the site, converted to the display unit and rounded to one
    // decimal. It is null when the site has no history.
    fun lastOf(site: MeasurementSite): Double? =
        data.history(site).lastOrNull()?.let { BodyUnits.round1(BodyUnits.display(it.value, site, unit)) }

    // Value already entered for the mirrored site, if any.
    fun fromLeftOf(site: MeasurementSite): Double? = site.mirror?.let { values[it.rawValue] }

    // Entered value, then mirrored value, then last recorded value, then the site's default.
    fun valueOf(site: MeasurementSite): Double =
        values[site.rawValue] ?: fromLeftOf(site) ?: lastOf(site)
            ?: BodyUnits.round1(BodyUnits.display(BodyRecords.defaultValue(site), site, unit))

    // The fallback chain below is evaluated on every recomposition, so entering a value for the
    // mirrored site can change what this site shows before the user touches it.
    val site = siteNow()
    val lastValue = lastOf(site)
    val mirrorValue = fromLeftOf(site)
    val value = valueOf(site)
    // True when the shown value equals the mirror's value. This covers both the fallback picking
    // the mirror and the user entering the same number.
    val isMirrored = mirrorValue != null && value == mirrorValue

    // Steps from the shown fallback value, so the first tap on an untouched site starts there.
    // With a last value of 80.0 and a step of 0.5, the stored value becomes 80.5.
    fun adjust(delta: Double) {
        val current = siteNow()
        // Rounding after each step keeps sums clean: 80.0 plus 0.1 three times is stored as 80.3,
        // not as a drifted double.
        values[current.rawValue] = BodyUnits.round1(valueOf(current) + delta)
    }

    fun advance() {
        if (finished) return
        // Until the last site this only moves on. On the last site it saves and closes.
        if (index < sites.size - 1) {
            index += 1
        } else {
            finished = true
            // Only sites that hold an entered value are saved. Skipped sites were removed from the
            // map and never reach BodyRecords.session.
            val readings = sites.mapNotNull { candidate ->
                values[candidate.rawValue]?.let { candidate to it }
            }.toMap()
            model.addMeasurements(
                BodyRecords.session(
                    values = readings,
                    date = Instant.ofEpochMilli(startedAt),
                    unit = unit,
                ),
            )
            // The dialog closes right after the write is handed to the model, without waiting for
            // the store to update.
            onDismiss()
        }
    }

    fun next() {
        val current = siteNow()
        // Commits the shown value even if it was never adjusted, so accepting the fallback records
        // it. An untouched site whose last value is 80.0 is saved as 80.0.
        values[current.rawValue] = BodyUnits.round1(valueOf(current))
        advance()
    }

    fun skip() {
        // Skipping removes any earlier entry for this site, so going back to a site and skipping
        // it drops its value from the session.
        values.remove(siteNow().rawValue)
        advance()
    }

    // Closing with values entered asks whether to save them first.
    fun close() {
        // An empty map closes at once. With entries, the save-or-keep-going dialog appears instead
        // of losing them.
        if (values.isEmpty()) onDismiss() else isConfirming = true
    }

    FullScreenDialog(::close) {
        if (isConfirming) {
            // Save writes the same site-to-value map that advance builds, from the values entered
            // so far, then closes. Keep going only hides this dialog and keeps every value.
            AlertDialog(
                onDismissRequest = { isConfirming = false },
                title = { Text(stringResource(R.string.finish)) },
                confirmButton = {
                    TextButton(onClick = {
                        val measuredValues = sites.mapNotNull { candidate ->
                            values[candidate.rawValue]?.let { candidate to it }
                        }.toMap()
                        model.addMeasurements(
                            BodyRecords.session(
                                values = measuredValues,
                                date = Instant.ofEpochMilli(startedAt),
                                unit = unit,
                            ),
                        )
                        onDismiss()
                    }) { Text(stringResource(R.string.save)) }
                },
                dismissButton = {
                    TextButton(onClick = { isConfirming = false }) { Text(stringResource(R.string.keep_going)) }
                },
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Uses the same close() as back presses, so the cross button also asks before
                // discarding entries.
                IconButton(onClick = ::close, content = measureCloseIcon)
                Text(
                    stringResource(R.string.measure_x_of_x, index + 1, sites.size),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Skip also advances, so skipping the last site ends and saves the session.
                TextButton(onClick = { skip() }, modifier = Modifier.testTag("measureSkip"), content = skipText)
            }
            // Progress counts the current step as done: index 0 of four sites shows 0.25, and the
            // last site shows 1.0.
            LinearProgressIndicator(progress = { (index + 1f) / sites.size }, modifier = Modifier.fillMaxWidth())
            MeasurementSiteFigure(
                site = site,
                gender = data.settings.bodyGender,
                modifier = Modifier.fillMaxWidth().height(190.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(site.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(
                        site.howTo,
                        modifier = Modifier.padding(vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    lastValue?.let {
                        Text(
                            stringResource(R.string.last_x, "${number(it)} ${BodyUnits.label(site, unit)}"),
                            color = accentText(),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                if (mirrorValue != null) {
                    // Only offered when the mirrored site already has an entered value. A tap
                    // copies it, rounded, into this site's entry.
                    AssistChip(
                        onClick = { values[site.rawValue] = BodyUnits.round1(mirrorValue) },
                        label = { Text(stringResource(R.string.same_as_left)) },
                    )
                }
            }
            // Coarse steps of 0.5 on the icon buttons, fine steps of 0.1 on the outer text buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These buttons call adjust, so every step starts from the shown value, including
                // fallbacks.
                TextButton(onClick = { adjust(-0.1) }, content = decreaseByTenthText)
                FilledTonalIconButton(onClick = { adjust(-0.5) }, content = decreaseByHalfIcon)
                Text(
                    "${number(value)} ${BodyUnits.label(site, unit)}",
                    modifier = Modifier.testTag("measureValue"),
                    style = Gb.number(MaterialTheme.typography.headlineMedium),
                )
                FilledTonalIconButton(onClick = { adjust(0.5) }, content = increaseByHalfIcon)
                TextButton(onClick = { adjust(0.1) }, content = increaseByTenthText)
            }
            if (isMirrored) {
                Text(
                    stringResource(R.string.same_as_left),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // On the first site this acts as cancel, asking first if values were entered.
                // Elsewhere it only moves back, and values are kept.
                OutlinedButton(
                    onClick = { if (index == 0) close() else index -= 1 },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(if (index == 0) R.string.cancel else R.string.back))
                }
                Button(
                    onClick = { next() },
                    modifier = Modifier.weight(1f).testTag("measureNext"),
                ) {
                    // Labels Done on the last site. next() then saves through advance.
                    Text(stringResource(if (index == sites.lastIndex) R.string.done else R.string.next))
                }
            }
        }
    }
}

private fun MeasurementSite.formatStep(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else "%.1f".format(value)

@Composable
private fun MeasurementDaysDialog(model: AppModel, onDismiss: () -> Unit) {
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // All measurement kinds start out selected.
    val selected = rememberSaveable { mutableStateOf(MeasurementRecord.Kind.entries.map { it.rawValue }) }
    // Selection mode flag. pending holds the ids of selected records, selectedText the ids waiting
    // for delete confirmation, and pendingKind the id of the record whose dialog is open.
    val confirming = rememberSaveable { mutableStateOf(false) }
    val pending = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val selectedText = rememberSaveable { mutableStateOf<List<String>?>(null) }
    val pendingKind = rememberSaveable { mutableStateOf<String?>(null) }
    // Turns the saved strings back into kinds. Any string that matches no kind is simply left out.
    val included = MeasurementRecord.Kind.entries.filter { it.rawValue in selected.value }.toSet()
    // Records are rebuilt from all measurements for the included kinds on every recomposition, so
    // deletions and edits elsewhere show up at once.
    val list = BodyRecords.records(data.measurements, included, zone())
    val now = model.now()

    // Whenever the selection changes, any pending entries no longer apply, so clear them.
    LaunchedEffect(selected.value) { pending.value = emptyList() }

    FullScreenDialog(onDismiss = {
        // A back press while confirming backs out of the confirmation rather than closing
        // the whole dialog.
        if (confirming.value) {
            confirming.value = false
            pending.value = emptyList()
        } else {
            onDismiss()
        }
    }) {
        measurementDaysContent(
            confirming,
            pending,
            onDismiss,
            list,
            selectedText,
            selected,
            included,
            now,
            model,
            pendingKind,
        )
    }
}

// The by-date list: kind filter chips, one row per day and kind, a selection mode for deleting
// several records, and the record dialog for the opened row.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun measurementDaysContent(
    confirming: MutableState<Boolean>,
    pending: MutableState<List<String>>,
    onDismiss: () -> Unit,
    list: List<MeasurementRecord>,
    selectedText: MutableState<List<String>?>,
    selected: MutableState<List<String>>,
    included: Set<MeasurementRecord.Kind>,
    now: Instant,
    model: AppModel,
    pendingKind: MutableState<String?>,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (confirming.value && pending.value.isNotEmpty()) {
                            // While selecting, the title shows how many records are selected. With
                            // nothing selected it falls back to the plain title.
                            stringResource(R.string.x_selected, pending.value.size)
                        } else {
                            stringResource(R.string.by_date)
                        },
                    )
                },
                navigationIcon = { IconButton(onClick = onDismiss, content = byDateBackIcon) },
                actions = {
                    TextButton(
                        onClick = { confirming.value = !confirming.value; pending.value = emptyList() },
                        enabled = list.isNotEmpty() || confirming.value,
                    ) { Text(stringResource(if (confirming.value) R.string.done else R.string.select)) }
                },
            )
        },
        bottomBar = { deleteSelectedButton(selectedText, pending, confirming) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize().testTag("measurementDaysList"),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The unit comes from model.current here, not from the data collected in the caller.
            addMeasurementItems(list, selected, included, now, pending, confirming, model.current.settings.weight.unit, model, selectedText, pendingKind)
        }
    }
    // Only ids still in the list are deleted and counted.
    selectedText.value?.let { ids ->
        val toDelete = list.filter { it.id in ids }
        // With exactly one record, the title names its kind and day instead of a count.
        val single = toDelete.singleOrNull()
        // Opens whenever selectedText is non-null. The single-record title comes from deleteTitle,
        // and every other count uses the plural form.
        ConfirmDialog(
            title = single?.let { deleteTitle(it.kind, it.day) }
                ?: pluralStringResource(R.plurals.delete_x_records_question, toDelete.size, toDelete.size),
            confirm = stringResource(R.string.delete),
            onConfirm = { deleteSelectedRecords(model, toDelete, pending, confirming) },
            onDismiss = { selectedText.value = null },
            message = stringResource(R.string.cant_be_undone),
        )
    }
    // The record dialog shows only while the opened record is still in the list.
    pendingKind.value?.let { id ->
        list.find { it.id == id }?.let { record ->
            MeasurementRecordDialog(model, record.day, record.kind) { pendingKind.value = null }
        }
    }
}

// One day's record: kind icon, day and values. Days outside the free tier's window are locked
// unless the user has Pro; a tap then offers Pro. In selection mode a tap toggles the record.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MeasurementCard(
    record: MeasurementRecord,
    now: Instant,
    selectedDays: MutableState<List<String>>,
    showDeleteConfirm: MutableState<Boolean>,
    unit: WeightUnit,
    model: AppModel,
    deleteTargets: MutableState<List<String>?>,
    openRecord: MutableState<String?>,
) {
    // The record's day is turned into its start instant in zone() and checked against the
    // free-tier window. Pro users pass LocalPro true, so nothing is locked for them.
    val locked = !FreeTier.isMeasurementDayUnlocked(record.day.atStartOfDay(zone()).toInstant(), LocalPro.current, now, zone())
    val selected = record.id in selectedDays.value
    SwipeToDelete(onDelete = { deleteTargets.value = listOf(record.id) }) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .combinedClickable(
                    onClick = {
                        when {
                            showDeleteConfirm.value ->
                                selectedDays.value = if (selected) selectedDays.value - record.id else selectedDays.value + record.id
                            locked -> model.requirePro(ProFeature.HISTORY)
                            else -> openRecord.value = record.id
                        }
                    },
                    onLongClick = {
                        showDeleteConfirm.value = true
                        if (!selected) selectedDays.value = selectedDays.value + record.id
                    },
                )
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag("measurementDay-${record.id}"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null, so the box only mirrors the state. The row's click does the
            // toggling.
            if (showDeleteConfirm.value) Checkbox(checked = selected, onCheckedChange = null)
            Icon(kindIcon(record.kind), null, tint = accentText())
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(Dates.medium(record.day), style = MaterialTheme.typography.bodyLarge)
                Text(
                    record.entries.joinToString(" · ") { "${it.site.displayName} ${BodyUnits.text(it.value, it.site, unit)}" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (locked) ProBadge() else Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Swiping the row from end to start calls [onDelete]; the row then settles back. */
@Composable
fun SwipeToDelete(onDelete: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val state = rememberSwipeToDismissBoxState()
    // The effect restarts on every change of the settled value. When it reaches EndToStart, the
    // callback runs once and snapTo returns the row.
    LaunchedEffect(state.currentValue) {
        if (state.currentValue == SwipeToDismissBoxValue.EndToStart) {
            onDelete()
            // Without this reset the row would stay dismissed, and a later swipe on the same row
            // would not change the value and would not fire again.
            state.snapTo(SwipeToDismissBoxValue.Settled)
        }
    }
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.error).padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) { Icon(Icons.Default.Delete, stringResource(R.string.delete), tint = MaterialTheme.colorScheme.onError) }
        },
        content = content,
    )
}

@Composable
private fun deleteSelectedButton(
    deleteTargets: MutableState<List<String>?>,
    selectedDays: MutableState<List<String>>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    if (showDeleteConfirm.value && selectedDays.value.isNotEmpty()) {
        Button(
            onClick = { deleteTargets.value = selectedDays.value },
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).height(52.dp).testTag("deleteSelectedRecords"),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError),
        ) { Text(pluralStringResource(R.plurals.delete_x_records, selectedDays.value.size, selectedDays.value.size)) }
    }
}

private fun LazyListScope.addMeasurementItems(
    records: List<MeasurementRecord>,
    kindFilter: MutableState<List<String>>,
    kinds: Set<MeasurementRecord.Kind>,
    now: Instant,
    selectedDays: MutableState<List<String>>,
    showDeleteConfirm: MutableState<Boolean>,
    selectedUnit: WeightUnit,
    model: AppModel,
    deleteTargets: MutableState<List<String>?>,
    openRecord: MutableState<String?>,
) {
    // The filter chip row is the first item and has no key, so it stays first above the records.
    item {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (kind in MeasurementRecord.Kind.entries) {
                val selected = kind.rawValue in kindFilter.value
                FilterChip(
                    selected = selected,
                    onClick = {
                        // The last selected kind cannot be deselected.
                        kindFilter.value = if (selected) {
                            // The last selected kind stays selected: with only TAPE selected,
                            // tapping TAPE leaves the list as [TAPE].
                            if (kindFilter.value.size > 1) kindFilter.value - kind.rawValue else kindFilter.value
                        } else kindFilter.value + kind.rawValue
                    },
                    label = { Text(kind.title) },
                    leadingIcon = { Icon(kindIcon(kind), null, Modifier.size(18.dp)) },
                    modifier = Modifier.testTag("measurementFilter-${kind.rawValue}"),
                )
            }
        }
    }
    // The composition-specific empty text appears only when the filter is exactly composition. Any
    // other filter uses the general text.
    if (records.isEmpty()) item { Text(stringResource(if (kinds == setOf(MeasurementRecord.Kind.COMPOSITION)) R.string.no_body_composition_yet else R.string.no_measurements_yet), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // Keyed by record id, so swipe state and selection follow their record when filtering changes
    // the list.
    items(records, key = { it.id }) { record -> MeasurementCard(record, now, selectedDays, showDeleteConfirm, selectedUnit, model, deleteTargets, openRecord) }
}

private fun deleteSelectedRecords(model: AppModel, records: List<MeasurementRecord>, selectedDays: MutableState<List<String>>, showDeleteConfirm: MutableState<Boolean>) {
    // Records group entries by day and kind, so the entry ids are flattened and deleted in one
    // call.
    model.deleteMeasurements(records.flatMap { record -> record.entries.map { it.id } })
    selectedDays.value = emptyList()
    // Leaving selection mode also hides the bottom button and the checkboxes.
    showDeleteConfirm.value = false
}

internal fun kindIcon(kind: MeasurementRecord.Kind): ImageVector =
    if (kind == MeasurementRecord.Kind.TAPE) Icons.Default.Straighten else Icons.Default.MonitorWeight

@Composable
private fun deleteTitle(kind: MeasurementRecord.Kind, date: LocalDate): String =
    stringResource(if (kind == MeasurementRecord.Kind.TAPE) R.string.delete_measurements_of_x else R.string.delete_body_composition_of_x, Dates.medium(date))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementRecordDialog(
    model: AppModel,
    initialDay: LocalDate,
    kind: MeasurementRecord.Kind,
    onDismiss: () -> Unit,
) {
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val unit = data.settings.weight.unit
    // Epoch day of the record being shown. It changes only after a save that moved the record.
    val recordDayState = rememberSaveable { mutableLongStateOf(initialDay.toEpochDay()) }
    var recordDay by recordDayState
    val day = LocalDate.ofEpochDay(recordDay)
    val editingState = rememberSaveable { mutableStateOf(false) }
    var editing by editingState
    // Starts equal to the record day and holds the day picked in the date row, read below as
    // targetDay.
    val originalDayState = rememberSaveable { mutableLongStateOf(recordDay) }
    var originalDay by originalDayState
    // The draft, keyed by site. A null value marks a site that was added but has no number yet.
    // originalValues keeps the rounded values from when editing started, for change detection.
    val recordValues = rememberSaveable(saver = siteValuesSaver) { mutableStateMapOf<MeasurementSite, Double?>() }
    val originalValues = rememberSaveable(saver = siteValuesSaver) { mutableStateMapOf<MeasurementSite, Double?>() }
    // Holds the sites whose number field last reported invalid input. The validity callback adds
    // and removes them.
    val removedSites = rememberSaveable(saver = siteListSaver) { mutableStateListOf<MeasurementSite>() }
    var discardDraft by rememberSaveable { mutableStateOf(false) }
    var showDeleteConfirmation by rememberSaveable { mutableStateOf(false) }

    // The single record the dialog was opened on. Derived from the store so it can disappear.
    val entries = BodyRecords.entries(data.measurements, day, kind, zone())
    val targetDay = LocalDate.ofEpochDay(originalDay)
    // Only computed while editing. These are the stored values at targetDay that the edit would
    // replace, and they are shown struck through.
    val replaced = if (editing) {
        BodyRecords.replaced(data.measurements, day, targetDay, recordValues.keys, zone())
    } else {
        emptyList()
    }
    // Every entered value must lie between 0 and 1000, and no removed site may still hold a value.
    val recordSites = recordValues.keys
    // For example, {A: 12.5, B: null} is invalid because of the null, and 1000.0 is rejected
    // because the upper bound is exclusive. An empty draft is invalid too.
    val valid = recordValues.isNotEmpty() &&
        recordValues.values.all { it != null && it > 0 && it < 1_000.0 } &&
        removedSites.none { it in recordSites }

    // Close when the record no longer exists and no edit is in progress.
    LaunchedEffect(entries.isEmpty(), editing) {
        // Keyed on both values, so a record deleted elsewhere closes the dialog. During an edit it
        // stays open until editing ends.
        if (entries.isEmpty() && !editing) onDismiss()
    }

    // Copies the record's values into the edit state, rounded for display.
    val startEditing = MeasurementRecordDialogStartEditingAction(recordValues, originalValues, removedSites, entries, unit, recordDayState, originalDayState, editingState)
    // Writes the edited values back; only sites whose value changed are passed as edited.
    val save = MeasurementRecordDialogSaveAction(recordValues, model, entries, data, day, targetDay, unit, originalValues, originalDayState, recordDayState, editingState)

    FullScreenDialog(
        onDismiss = {
            if (editing) {
                editing = false
            } else {
                onDismiss()
            }
        },
    ) { Column {
        TopAppBar(
            title = { Text(recordTitle(kind, day)) },
            actions = {
                if (!editing) {
                    // The header actions show only outside edit mode, so delete cannot run with
                    // unsaved changes pending.
                    IconButton(onClick = { startEditing() }) {
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.history_edit_action))
                    }
                    IconButton(onClick = { showDeleteConfirmation = true }) {
                        Icon(Icons.Default.Delete, tint = MaterialTheme.colorScheme.error, contentDescription = stringResource(R.string.history_delete_action))
                    }
                }
            },
        )
        LazyColumn(contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp)) {
            // The date shown is targetDay, and it can be changed only while editing. A new pick
            // updates originalDay, which also feeds replaced and the save.
            item { FormCard { DateFieldRow(stringResource(R.string.history_date_label), targetDay, editing) { originalDay = it.toEpochDay() } } }
            if (replaced.isNotEmpty()) {
                item {
                    Text(
                        stringResource(R.string.history_replace_warning),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            }
            items(
                replaced,
                key = {
                    replacedRecordKey(it, day, targetDay)
                },
                contentType = { "record" },
            ) {
                val value = it.value
                ReadOnlyValueRow(
                    BodyUnits.text(value, it.site, unit),
                    it.site.displayName,
                )
            }
            if (editing) {
                // The editable rows bind directly to the draft maps. The read-only rows show the
                // stored entries.
                recordDialogEditableRows(recordValues, unit, removedSites, kind)
            } else {
                recordDialogReadOnlyRows(entries, unit)
            }
            item {
                Spacer(Modifier.height(8.dp))
                FullWidthFilledButton(
                    if (editing) R.string.action_done else R.string.history_edit_action,
                    enabled = if (editing) valid && (recordValues != originalValues || targetDay != day) else true,
                    onClick = {
                        if (editing) {
                            // Saving does not leave edit mode right away. It waits for the model's
                            // completion, so the button keeps showing Done until the store has the
                            // update.
                            save()
                        } else {
                            startEditing()
                        }
                    },
                )
            }
        }

        if (showDeleteConfirmation) {
            ConfirmDialog(
                title = stringResource(R.string.history_delete_record_message),
                confirm = stringResource(R.string.history_delete_action),
                onDismiss = { showDeleteConfirmation = false },
                onConfirm = {
                    showDeleteConfirmation = false
                    deleteRecordedMeasurements(model, entries)
                    onDismiss()
                },
            )
        }
    } }
}

/** Copies the record's values into the edit state, rounded for display. */
internal fun measurementRecordDialogStartEditing(
    draft: SnapshotStateMap<MeasurementSite, Double?>,
    original: SnapshotStateMap<MeasurementSite, Double?>,
    invalid: SnapshotStateList<MeasurementSite>,
    entries: List<BodyMeasurement>,
    unit: WeightUnit,
    dayEpoch: MutableLongState,
    draftEpoch: MutableLongState,
    editing: MutableState<Boolean>,
) {
    // Clearing first stops sites from an earlier edit from staying in the draft.
    draft.clear()
    original.clear()
    invalid.clear()
    for (measurement in entries) {
        // Draft and snapshot get the same rounded value, so a site left untouched compares equal
        // and is not sent as edited.
        val value = BodyUnits.round1(BodyUnits.display(measurement.value, measurement.site, unit))
        draft[measurement.site] = value
        original[measurement.site] = value
    }
    // The date row starts on the record's current day. If the user never picks a new date, the
    // save keeps the record in place.
    draftEpoch.longValue = dayEpoch.longValue
    editing.value = true
}

/** Writes the edited values back; only sites whose value changed are passed as edited. */
internal fun measurementRecordDialogSave(
    draft: SnapshotStateMap<MeasurementSite, Double?>,
    model: AppModel,
    entries: List<BodyMeasurement>,
    stored: StoredData,
    day: LocalDate,
    draftDay: LocalDate,
    unit: WeightUnit,
    original: SnapshotStateMap<MeasurementSite, Double?>,
    draftEpoch: MutableLongState,
    dayEpoch: MutableLongState,
    editing: MutableState<Boolean>,
) {
    // Sites with no value are dropped. Each kept value is rounded to one decimal, then converted
    // from the display unit back to the storage unit.
    val values = draft.mapNotNull { (site, value) ->
        value?.let { site to BodyUnits.stored(BodyUnits.round1(it), site, unit) }
    }.toMap()
    // A site missing from original compares against null, so it always counts as edited.
    val sites = draft.keys.filter { draft[it] != original[it] }.toSet()
    // The original entries, all measurements, the old and new days, the converted values and the
    // changed sites are handed to BodyRecords.edit, and its result is what the model stores.
    val updated = BodyRecords.edit(entries, stored.measurements, day, draftDay, values, sites, zone())
    // Points the dialog at the new day only once the store holds the moved record, so entries
    // finds it there and the dialog's effect does not dismiss.
    model.updateMeasurements(updated) {
        dayEpoch.longValue = draftEpoch.longValue
        editing.value = false
    }
}

/**
 * Keys are saved by enum name, not rawValue, and restored with valueOf, which throws
 * IllegalArgumentException on a name that no longer exists.
 */
private val siteValuesSaver = Saver<SnapshotStateMap<MeasurementSite, Double?>, HashMap<String, Double?>>(
    save = { map: SnapshotStateMap<MeasurementSite, Double?> -> HashMap(map.mapKeys { it.key.name }) },
    restore = { hashMap: HashMap<String, Double?> ->
        SnapshotStateMap<MeasurementSite, Double?>().apply {
            putAll(hashMap.mapKeys { MeasurementSite.valueOf(it.key) })
        }
    },
)

/**
 * Saved and restored by enum name, like the map saver above.
 */
private val siteListSaver = Saver<SnapshotStateList<MeasurementSite>, ArrayList<String>>(
    save = { ArrayList(it.map { site -> site.name }) },
    restore = { SnapshotStateList<MeasurementSite>().apply { addAll(it.map(MeasurementSite::valueOf)) } },
)

private fun replacedRecordKey(record: BodyMeasurement, originalDay: LocalDate, day: LocalDate): Any {
    // Combines the four parts by the usual multiply-by-31 hashing, so the key changes whenever the
    // value, site or either day changes.
    var key = record.value.hashCode()
    key = 31 * key + record.site.hashCode()
    key = 31 * key + originalDay.hashCode()
    return 31 * key + day.hashCode()
}

// Rows of the measurement record dialog: the editable list of chosen sites with their values,
// followed by chips that add the record kind's other sites.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.recordDialogEditableRows(
    values: SnapshotStateMap<MeasurementSite, Double?>,
    weightUnit: WeightUnit,
    removedSites: SnapshotStateList<MeasurementSite>,
    kind: MeasurementRecord.Kind,
) {
    item {
            FormCard {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Rows are sorted by enum ordinal, so sites keep a fixed order whatever
                        // order they were added in. key(site) keeps each number field's state with
                        // its site.
                        values.keys.sortedBy { it.ordinal }.forEachIndexed { index, site ->
                            key(site) {
                            Row(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 4.dp, end = 16.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                IconButton(
                                    onClick = {
                                        values.remove(site)
                                        removedSites.remove(site)
                                    },
                                    modifier = Modifier.testTag("recordRemove-${site.rawValue}")
                                ) {
                                    Icon(Icons.Default.RemoveCircle, stringResource(R.string.remove_x, site.displayName), tint = MaterialTheme.colorScheme.error)
                                }
                                Text(site.displayName, modifier = Modifier.weight(1f))
                                // Input is bounded to 0.01 through 999.99. The field's validity
                                // callback keeps removedSites in step: valid input removes the
                                // site, invalid input adds it once.
                                CompactNumberField(
                                    value = values[site],
                                    label = stringResource(R.string.x_value, site.displayName),
                                    placeholder = "0",
                                    modifier = Modifier.testTag("recordValue-${site.rawValue}"),
                                    width = 90.dp,
                                    minimum = 0.01,
                                    maximum = 999.99,
                                    validity = { if (it) removedSites.remove(site) else if (site !in removedSites) removedSites.add(site) },
                                    update = { values[site] = it }
                                )
                                Text(
                                    BodyUnits.label(site, weightUnit),
                                    modifier = Modifier.padding(start = 8.dp).width(28.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            }
                            // Compares against the map size, which equals the sorted list's size,
                            // so the last row has no divider.
                            if (index < values.size - 1) HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                        }
                        if (values.isEmpty()) {
                            Text(stringResource(R.string.add_value_below), modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                }
            }
    }
    // Offers every site of this record's kind not yet in the draft. A chip adds the site with a
    // null value, which keeps the form invalid until a number is entered.
    val remaining = MeasurementSite.entries.filter { MeasurementRecord.Kind.of(it) == kind && it !in values }
    if (remaining.isNotEmpty()) {
        item(content = addHeader)
        item {
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (site in remaining) {
                    AssistChip(
                        onClick = { values[site] = null },
                        label = { Text(site.displayName) },
                        modifier = Modifier.testTag("recordAdd-${site.rawValue}"),
                        leadingIcon = addSiteIcon,
                    )
                }
            }
        }
    }
}

// Rows of the measurement record dialog outside edit mode: the read-only list of entries.
private fun LazyListScope.recordDialogReadOnlyRows(entries: List<BodyMeasurement>, weightUnit: WeightUnit) {
    item {
            FormCard {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Entries appear in the order BodyRecords.entries returns them, each with
                        // a Health Connect mark when that is its source.
                        entries.forEachIndexed { index, entry ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .padding(horizontal = 16.dp)
                                    .semantics(mergeDescendants = true) {}
                                    .testTag("recordEntry-${entry.site.rawValue}"),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(entry.site.displayName)
                                if (entry.source == MeasurementSource.HEALTH) Icon(Icons.Default.Favorite, stringResource(R.string.from_health_connect), Modifier.size(12.dp), tint = Gb.heart)
                                Spacer(Modifier.weight(1f))
                                Text(BodyUnits.text(entry.value, entry.site, weightUnit), style = Gb.number(MaterialTheme.typography.bodyLarge).copy(fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            if (index < entries.size - 1) HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                        }
                }
            }
    }
}

internal fun deleteRecordedMeasurements(model: AppModel, measurements: List<BodyMeasurement>) {
    // Deletes all listed ids in one model call.
    model.deleteMeasurements(measurements.map { it.id })
}

/** Title of a record: its kind and day. */
private fun recordTitle(kind: MeasurementRecord.Kind, day: LocalDate): String = "${kind.title} · ${Dates.medium(day)}"

/** A card holding form rows, inset from the screen edges. */
@Composable
private fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Gb.screenPadding, vertical = 4.dp),
        shape = Gb.cardShape,
        color = Gb.card(),
    ) { Column(content = content) }
}

/** A date row; when [editable], its chip opens a picker of past days. */
@Composable
private fun DateFieldRow(label: String, day: LocalDate, editable: Boolean, onPick: (LocalDate) -> Unit) {
    // Saved, so an open picker survives recreation. Picking a date does not close it here; the
    // picker's confirm button closes it through onDismiss.
    var picking by rememberSaveable { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (editable) {
            AssistChip(onClick = { picking = true }, label = { Text(Dates.medium(day)) }, modifier = Modifier.testTag("recordDate"))
        } else {
            Text(Dates.long(day), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // onPick is passed straight through, so the caller decides what a picked day changes.
    if (picking) PastDatePicker(day, onDismiss = { picking = false }, onPick = onPick)
}

/** A value the edit will replace, shown struck through in the error colour. */
@Composable
private fun ReadOnlyValueRow(value: String, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.LineThrough)
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = style)
        Text(value, color = MaterialTheme.colorScheme.error, style = style)
    }
}

@Composable
private fun FullWidthFilledButton(@StringRes text: Int, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(52.dp).testTag("recordDone"),
    ) { Text(stringResource(text)) }
}

/** A date picker limited to today and earlier days. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PastDatePicker(initial: LocalDate, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    // The picker counts days as UTC midnights.
    val today = LocalDate.now(zone())
    // The initial day is encoded as UTC midnight, so the picker highlights the same calendar date
    // in any device zone.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        selectableDates = object : SelectableDates {
            // A picker day is read in UTC, while today comes from zone(), so the cap follows the
            // user's own calendar. Today can be picked, and later days cannot.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                !Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate().isAfter(today)
        },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                onDismiss()
            }) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    ) { DatePicker(state) }
}

/** One left/right difference line. */
@Composable
private fun AsymmetryRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every asymmetry row uses the same tape icon, tinted in the warm-up colour.
        Icon(Icons.Default.Straighten, null, Modifier.size(16.dp), tint = Gb.warmupContent())
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
