package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lorroto.android.AppModel
import com.lorroto.core.BodyRecords
import com.lorroto.core.BodyUnits
import com.lorroto.core.MeasurementSite

import java.time.Instant

import kotlin.math.roundToInt

@Composable
fun MeasureSessionDialog(
    model: AppModel,
    sites: List<MeasurementSite>,
    onDismiss: () -> Unit,
) {
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val unit = data.settings.weight.unit
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Snapshot maps can't go into a saved-state bundle directly, so a HashMap copy is saved and
    // copied back into a fresh state map on restore. Keys are rawValue strings.
    val values = rememberSaveable(
        saver = Saver<SnapshotStateMap<String, Double>, HashMap<String, Double>>(
            save = { HashMap(it) },
            restore = { restored -> mutableStateMapOf<String, Double>().apply { putAll(restored) } },
        ),
    ) { mutableStateMapOf<String, Double>() }
    // Taken once, on first composition, and kept across recreation, so the session is stamped with
    // when the dialog opened, not when it was saved.
    val startedAt by rememberSaveable { mutableLongStateOf(model.now().toEpochMilli()) }
    var isConfirming by rememberSaveable { mutableStateOf(false) }
    var finished by rememberSaveable { mutableStateOf(false) }

    // Requires a non-empty sites list; coerceIn throws on the empty range 0..-1. Otherwise it
    // clamps a restored index that no longer fits.
    fun siteNow(): MeasurementSite = sites[index.coerceIn(sites.indices)]

    // Converted into the current display unit and rounded to one decimal, so it compares directly
    // with entered values.
    fun lastOf(site: MeasurementSite): Double? =
        history(data, site).lastOrNull()?.let { BodyUnits.round1(BodyUnits.display(it.value, site, unit)) }

    // Value already entered for the mirrored site, if any.
    fun fromLeftOf(site: MeasurementSite): Double? = site.mirror?.let { values[it.rawValue] }

    // Entered value, then mirrored value, then last recorded value, then the site's default.
    fun valueOf(site: MeasurementSite): Double =
        values[site.rawValue] ?: fromLeftOf(site) ?: lastOf(site)
            ?: BodyUnits.round1(BodyUnits.display(BodyRecords.defaultValue(site), site, unit))

    val site = siteNow()
    val lastValue = lastOf(site)
    val mirrorValue = fromLeftOf(site)
    val value = valueOf(site)
    // Exact equality holds because every value written into values passes through round1, as does
    // lastOf.
    val isMirrored = mirrorValue != null && value == mirrorValue

    // Steps from the shown fallback value, so the first tap on an untouched site starts there.
    // With a last value of 80.0 and coarseStep 0.5, the stored value becomes 80.5.
    fun adjust(delta: Double) {
        val current = siteNow()
        values[current.rawValue] = BodyUnits.round1(valueOf(current) + delta)
    }

    fun advance() {
        // Guards against a second save if next() fires again before the dismiss takes effect.
        if (finished) return
        if (index < sites.size - 1) {
            index += 1
        } else {
            finished = true
            // Only sites with an entry in values are saved. Sites that were skipped or never
            // reached are left out, even though they showed a fallback value.
            val readings = sites.mapNotNull { candidate ->
                values[candidate.rawValue]?.let { candidate to it }
            }.toMap()
            model.addMeasurements(
                BodyRecords.session(
                    values = readings,
                    startedAt = Instant.ofEpochMilli(startedAt),
                    unit = unit,
                ),
            )
            onDismiss()
        }
    }

    // Writes the shown value even if the user never changed it, so accepting a fallback counts as
    // a reading.
    fun next() {
        val current = siteNow()
        values[current.rawValue] = BodyUnits.round1(valueOf(current))
        advance()
    }

    // Drops any value entered earlier for this site, so it is excluded from the save.
    fun skip() {
        values.remove(siteNow().rawValue)
        advance()
    }

    FullScreenDialog(onDismiss) {
        if (isConfirming) {
            // Saves whatever has been recorded so far, in the same shape as the final step in
            // advance().
            AlertDialog(
                onDismissRequest = { isConfirming = false },
                title = { Text("\u7ed3\u675f\u6d4b\u91cf\uff1f", fontWeight = FontWeight.Black) },
                text = { Text("${values.size} \u9879\u5df2\u8bb0\u5f55\uff0c\u5c06\u7edf\u4e00\u4fdd\u5b58\u4e3a\u4e00\u6b21\u6d4b\u91cf\u3002") },
                confirmButton = {
                    TextButton(onClick = {
                        val measuredValues = sites.mapNotNull { candidate ->
                            values[candidate.rawValue]?.let { candidate to it }
                        }.toMap()
                        model.addMeasurements(
                            BodyRecords.session(
                                values = measuredValues,
                                startedAt = Instant.ofEpochMilli(startedAt),
                                unit = unit,
                            ),
                        )
                        onDismiss()
                    }) { Text("\u4fdd\u5b58") }
                },
                dismissButton = {
                    TextButton(onClick = { isConfirming = false }) { Text("\u7ee7\u7eed") }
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
                // Closes without saving anything entered.
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "\u5173\u95ed") }
                Column(Modifier.weight(1f)) {
                    Text("\u4e00\u6b21\u6027\u6d4b\u91cf", fontWeight = FontWeight.Black)
                    Text("\u5df2\u8bb0\u5f55 ${values.size} \u9879", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                TextButton(onClick = { skip() }) { Text("\u8df3\u8fc7") }
            }
            SegmentedProgressBar(
                total = sites.size,
                current = index,
                accentColor = BillyColor.Green,
            )
            PortraitMeasurementFigure(currentSite = site)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(site.label, fontWeight = FontWeight.Black, fontSize = 17.sp)
                    Text("${site.category.label} · ${site.direction.label}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Column(Modifier.padding(vertical = 6.dp)) {
                        site.guideParagraphs.forEach {
                            Text(
                                text = it,
                                modifier = Modifier.padding(top = 2.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                            )
                        }
                        EmphasizedMeasurementText(
                            text = site.importantNotice,
                            modifier = Modifier.padding(top = 2.dp),
                            prefix = "浴 ",
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Black,
                            fontSize = 11.sp,
                        )
                    }
                    lastValue?.let {
                        Text(
                            "\u4e0a\u6b21 ${it.localGrams.weightMeasurementText(unit)}",
                            color = BillyColor.Teal,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Copies the opposite side's value into this site, which makes it an entered
                // reading.
                if (mirrorValue != null) {
                    AssistChip(
                        onClick = { values[site.rawValue] = BodyUnits.round1(mirrorValue) },
                        label = { Text("\u540c\u4fa7", fontSize = 11.sp) },
                    )
                }
            }
            MetricStepper(
                value = value,
                unit = unit.symbol,
                onDecrease = { adjust(-site.coarseStep) },
                onIncrease = { adjust(site.coarseStep) },
            )
            // steps counts the positions between the two ends. A range of 20..60 with fineStep 0.5
            // gives 40 / 0.5 - 1 = 79, so 81 stops 0.5 apart. It is clamped to 0 when fineStep is
            // at least the width of the range, which leaves a continuous slider.
            Slider(
                value = value.toFloat(),
                onValueChange = { values[site.rawValue] = BodyUnits.round1(it.toDouble()) },
                valueRange = site.range,
                steps = ((site.range.endInclusive - site.range.start) / site.fineStep - 1).roundToInt().coerceAtLeast(0),
            )
            Text(
                if (isMirrored) {
                    "\u5df2\u540c\u6b65\u4e3a\u5bf9\u4fa7\u656c\u8bb0\u5f55\u3002"
                } else {
                    "\u5c0f\u5e45\u7cbe\u8c03\u7528\u6ed1\u5757\uff0c\u5f53\u524d\u5fae\u8c03 ${site.formatStep(site.fineStep)}${unit.symbol}\u3002"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            Text(
                "\u5efa\u8bae\u5fae\u8c03: ${site.tuningTip}",
                color = MaterialTheme.colorScheme.tertiary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 11.sp,
            )
            Spacer(Modifier.weight(1f))
            if (!site.isOptional) {
                OutlinedButton(onClick = { skip() }, modifier = Modifier.fillMaxWidth()) { Text("\u8df3\u8fc7") }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // On the first site this acts as cancel and discards all entries. Elsewhere it
                // only moves back, and values are kept.
                OutlinedButton(
                    onClick = { if (index == 0) onDismiss() else index -= 1 },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(if (index == 0) "\u53d6\u6d88" else "\u4e0a\u4e00\u9879")
                }
                Button(
                    onClick = { next() },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = BillyColor.Green, contentColor = Color.White),
                ) {
                    Text(if (index == sites.lastIndex) "\u5b8c\u6210" else "\u4e0b\u4e00\u9879")
                }
            }
        }
    }
}

/**
 * Whole steps print without decimals (1.0 → "1") and others with one decimal (0.5 → "0.5"). The
 * one-decimal form follows the default locale, so the separator can be a comma.
 */
private fun MeasurementSite.formatStep(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else "%.1f".format(value)
