/*
 * Builds the body tab's lazy list and the savers that keep measurement-site picks across
 * recreation. bodyContentItems appends items to the given LazyListScope in a fixed order. With no
 * measurement data it adds an empty hint. Otherwise it adds the reminder button, a section per
 * custom measurement trait, a card of every measured site with its stored setting, and the
 * health-import row. Then, unless the discipline is active, it adds the trend tabs and the trend
 * card, which share trendRange. The savers turn MeasurementSite values into strings, because saved
 * state needs plain types; one pair uses enum names and the other uses raw values.
 */
package com.lorroto.android.ui.history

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
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import org.jetbrains.compose.resources.stringResource
import androidx.compose.runtime.mutableStateListOf
import com.lorroto.core.BodyMeasurement

// Split from BodyScreen.kt and BodyScreen.18.kt: the body list of another design system (Compose
// Multiplatform resources, kotlinx-datetime, custom traits) and repeats of the record dialog's savers.
// Not in the build: BodyScreen.kt (BodyContent + bodyContentItems of BodyScreen.2) and
// BodyScreen.14 already do these jobs.

/** Saves per-site values keyed by the site's enum name. */
private val siteValuesSaver: Saver<SnapshotStateMap<MeasurementSite, Double>, HashMap<String, Double>> =
    Saver(
        save = { map -> HashMap(map.mapKeys { it.key.name }) },
        restore = { saved ->
            mutableStateMapOf<MeasurementSite, Double>().apply {
                // valueOf throws IllegalArgumentException for a saved name that matches no entry,
                // so restoring such a name fails rather than skipping it.
                saved.forEach { (name, value) -> put(MeasurementSite.valueOf(name), value) }
            }
        },
    )

/** Saves a list of sites by their enum names. */
private val siteListSaver: Saver<SnapshotStateList<MeasurementSite>, ArrayList<String>> =
    Saver(
        save = { list -> ArrayList(list.map { it.name }) },
        restore = { saved -> saved.map { MeasurementSite.valueOf(it) }.toMutableStateList() },
    )


/** Items of the body tab's list. */
private fun bodyContentItems(
    data: StoredData,
    unit: WeightUnit,
    showHealth: Boolean,
    now: Instant,
    model: AppModel,
    prefs: HistoryPrefs,
    trendRange: MutableState<BodyTrendRange>,
    navigator: Navigator,
    showDays: MutableState<Boolean>,
    scope: LazyListScope,
) {
        // Measurements count as present when any custom trait is in the MEASUREMENT group or any
        // measurement is logged, so a new trait alone is enough to show the sections.
        val hasMeasurements =
            prefs.customTraits.any { it.group == TraitGroup.MEASUREMENT } ||
                data.measurements.isNotEmpty()
        if (!hasMeasurements) {
        // With nothing to show, this hint is the only item besides the trend tabs and card, and
        // those are added only when the discipline is not active.
        scope.item { EmptyHint(stringResource(Res.string.filter_no_measurements)) }
    } else {
        scope.item {
            // The first lambda stores the reminder choice in prefs, and the second opens the body
            // rules screen.
            MeasurementsOverallButton(
                stringResource(Res.string.plan_reminder_config),
                prefs,
                { prefs.setBodyReminder(it) },
                { navigator.navigate("/body/rules") },
                navigator = navigator,
                showDays = showDays,
            )
        }

            // Each trait item is keyed by the trait id, so a section keeps its state when traits
            // before it are added or removed.
            prefs.customTraits.filter { it.group == TraitGroup.MEASUREMENT }.forEach { t ->
                scope.item(key = "trait_${t.id}") {
                    // Points are added and deleted under the time from now, formatted in the
                    // current system zone when the list is built. Rep results are stamped with
                    // Clock.System.now() at the moment of the call.
                    CustomTraitSection(
                        t,
                        data.customHistory.weekly,
                        { id, i, w ->
                            model.addCustomTraitPoint(
                                id,
                                i,
                                w,
                                TimeZone.currentSystemDefault().toIsoString(now),
                            )
                        },
                        { id -> model.deleteCustomTraitPoint(id, TimeZone.currentSystemDefault().toIsoString(now)) },
                        prefs,
                        prefs.customProResults
                            .filter { it.setId == t.id }
                            .sortedBy { it.completedAt },
                            { prefs.removeCustomProResult(setId = t.id, reps = it.reps, finishedAt = it.completedAt) },
                        prefs.customRepResults[t.id].orEmpty(),
                            { count, reason ->
                                prefs.setCustomRepResult(
                                    setId = t.id,
                                    result = RepResult(count, Clock.System.now(), reason),
                                )
                            },
                        { prefs.setCustomRepResult(t.id, null) },
                        navigator = navigator,
                    )
            }
        }

        // One row per measured body site, showing its configured value when there is one.
        val entrySites = (data.measurements.flatMap { it.sites.keys }).distinct().sortedBy { it.name }
        // entrySites lists each site once, ordered by enum name. For example, one measurement with
        // WAIST and CHEST and another with WAIST give CHEST, WAIST. With no sites at all, the card
        // is skipped.
        if (entrySites.isNotEmpty()) {
            scope.item(key = "site_rows") {
                // bm holds the per-site values from settings; a site missing from it shows only
                // its name.
                val bm = data.settings.bodyMeasurements
                Surface(
                    contentColor = Gb.primary,
                    shape = RoundedCornerShape(Gb.cornerRadius),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .border(Gb.cardBorderWidth,
                                Gb.cardBorder(),
                                RoundedCornerShape(Gb.cornerRadius),
                            ),
                ) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        entrySites.forEachIndexed { i, site ->
                            Row(
                                Modifier.fillMaxWidth().testTag("site_${site.name}"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(site.localizedName()), modifier = Modifier.weight(1f))
                                val old = bm[site]
                                if (old != null) {
                                    Text(localizedUnit(old, unit), color = Gb.secondaryText, fontWeight = FontWeight.SemiBold)
                                }
                            }
                            // Dividers go only between rows: with three sites, rows 0 and 1 get
                            // one and the last row gets none.
                            if (i < entrySites.size - 1) {
                                HorizontalDivider(color = Gb.primary.copy(alpha = 0.15f))
                            }
                        }
                    }
                }
            }
        }

        scope.item {
            // The row receives the logged measurements together with both the imported and the
            // deleted health records.
            HealthImportRow(
                model,
                prefs,
                showHealth,
                data.measurements,
                data.healthImports.imported,
                data.healthImports.deleted,
            )
        }
    }
        // This part is added after either branch above, so the trend tabs and card also appear
        // when there are no measurements.
        if (!prefs.isActiveDiscipline) {
        scope.item {
            // Picking a tab writes trendRange, which the card below reads, so the card redraws for
            // the chosen range.
            BodyTrendTabs(trendRange.value) {
                trendRange.value = it
            }
        }

        scope.item {
            // The card charts all logged measurements over the selected range, ending at now, and
            // a tap opens the weight influence screen.
            BodyTrendCard(
                data.measurements,
                trendRange.value,
                now,
                unit,
                { navigator.navigate("/influence/weight:pr") },
            )
        }
    }
}


// Stores entered values keyed by the site's raw value; unknown sites are dropped on restore.
private val siteValuesSaver = Saver<SnapshotStateMap<MeasurementSite, Double>, HashMap<String, Double>>(
    save = { map -> HashMap(map.mapKeys { it.key.rawValue }) },
    restore = { saved ->
        mutableStateMapOf<MeasurementSite, Double>().apply {
            saved.forEach { (k, v) ->
                MeasurementSite.entries.find { it.rawValue == k }?.let { put(it, v) }
            }
        }
    }
)

// Stores the selected sites as raw values; unknown sites are dropped on restore.
private val siteListSaver = Saver<SnapshotStateList<MeasurementSite>, ArrayList<String>>(
    save = { ArrayList(it.map { s -> s.rawValue }) },
    restore = { saved ->
        mutableStateListOf<MeasurementSite>().apply {
            // mapNotNull keeps the known sites in their saved order, so the selection order
            // survives a restore.
            addAll(saved.mapNotNull { rawValue -> MeasurementSite.entries.find { it.rawValue == rawValue } })
        }
    }
)
