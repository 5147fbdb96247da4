/*
 * Builds the settings pages for the user's profile, appearance, units, workout defaults,
 * progression and heart rate. Each page reads the stored AppSettings through settingsOf and shows
 * nothing until they load. Every control writes back through model.updateSettings with a copy of
 * the settings that changes a single field. Several choice lists add the stored value to fixed
 * options, so a value outside those options still appears and stays selected. Weights are shown in
 * the chosen unit but stored in kilograms.
 */
package com.lorroto.android.ui.settings

import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.AppText
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.core.AccentTheme
import com.lorroto.core.AppSettings
import com.lorroto.core.AppearanceMode
import com.lorroto.core.BarbellEntryMode
import com.lorroto.core.DumbbellEntryMode
import com.lorroto.core.DurationFormat
import com.lorroto.core.HeartRateZones
import com.lorroto.core.LoadKind
import com.lorroto.core.ProgressionMode
import com.lorroto.core.ProgressionSettings
import com.lorroto.core.WeightUnit
import com.lorroto.core.WorkoutFormat
import java.text.NumberFormat

/** The stored settings, or null until the log has loaded. */
@Composable
private fun settingsOf(model: AppModel): AppSettings? = model.data.collectAsStateWithLifecycle().value?.settings

/**
 * The page returns before drawing anything while settings are still null. Both length rows are
 * given the weight unit and report their values back in centimetres.
 */
@Composable
fun AboutYouPage(model: AppModel, nav: Navigator) {
    val s = settingsOf(model) ?: return
    val res = LocalResources.current
    SettingsPage(stringResource(R.string.about_you), nav) {
        group(footer = res.getString(R.string.about_you_footer), key = "about") { AboutYouFields(model, s) }
        group(res.getString(R.string.body_proportions), res.getString(R.string.body_proportions_footer), key = "proportions") {
            LengthRow(stringResource(R.string.inseam), s.inseamCm, s.weight.unit, "aboutInseam") { cm ->
                model.updateSettings { it.copy(inseamCm = cm) }
            }
            LengthRow(stringResource(R.string.upper_body), s.upperBodyCm, s.weight.unit, "aboutUpperBody") { cm ->
                model.updateSettings { it.copy(upperBodyCm = cm) }
            }
        }
    }
}

/** Theme and accent colour; choosing either is a Pro feature (without Pro the app stays system and lime). */
@Composable
fun AppearancePage(model: AppModel, nav: Navigator) {
    // Changes are written only when requirePro(APPEARANCE) returns true. Without Pro, the rows
    // still show the current values, but a tap does not change them.
    val s = settingsOf(model) ?: return
    val pro = LocalPro.current
    val res = LocalResources.current
    fun choose(transform: (AppSettings) -> AppSettings) {
        if (model.requirePro(ProFeature.APPEARANCE)) model.updateSettings(transform = transform)
    }
    SettingsPage(stringResource(R.string.appearance), nav) {
        // The badge is shown only to users without Pro, above the appearance rows.
        if (!pro) item(key = "pro") { ProBadge() }
        group(footer = res.getString(R.string.appearance_footer), key = "appearance") {
            SegmentedRow(
                stringResource(R.string.mode), s.appearance, AppearanceMode.entries, { it.displayName },
                Modifier.testTag("appearanceMode"),
            ) { mode -> choose { it.copy(appearance = mode) } }
            ChoiceRow(
                stringResource(R.string.color), s.accent, AccentTheme.entries, { it.displayName },
                Modifier.testTag("appearanceAccent"),
            ) { accent -> choose { it.copy(accent = accent) } }
        }
    }
}

@Composable
fun UnitsPage(model: AppModel, nav: Navigator) {
    // Changing the weight unit rewrites only the unit field. The stored default bar keeps its
    // kilogram value.
    val s = settingsOf(model) ?: return
    val w = s.weight
    val res = LocalResources.current
    val kilograms = stringResource(R.string.kilograms)
    val pounds = stringResource(R.string.pounds)
    SettingsPage(stringResource(R.string.units), nav) {
        group(footer = res.getString(R.string.units_footer), key = "unit") {
            SegmentedRow(
                stringResource(R.string.weights_in), w.unit, WeightUnit.entries,
                { if (it == WeightUnit.KG) kilograms else pounds }, Modifier.testTag("unitsWeight"),
            ) { unit -> model.updateSettings { it.copy(weight = it.weight.copy(unit = unit)) } }
        }
        // The dumbbell and barbell modes each change one field of the weight settings and keep the
        // rest.
        group(res.getString(R.string.dumbbells), res.getString(R.string.dumbbells_info), key = "dumbbells") {
            ChoiceRow(
                stringResource(R.string.dumbbell), w.dumbbellMode, DumbbellEntryMode.entries, { it.displayName },
                Modifier.testTag("unitsDumbbell"),
            ) { mode -> model.updateSettings { it.copy(weight = it.weight.copy(dumbbellMode = mode)) } }
        }
        group(res.getString(R.string.barbells), res.getString(R.string.barbells_info), key = "barbells") {
            ChoiceRow(
                stringResource(R.string.barbell), w.barbellMode, BarbellEntryMode.entries, { it.displayName },
                Modifier.testTag("unitsBarbell"),
            ) { mode -> model.updateSettings { it.copy(weight = it.weight.copy(barbellMode = mode)) } }
            // Bars in the chosen unit (20/15/10 kg, 45/35/15 lb), stored in kg.
            val bars = (if (w.unit == WeightUnit.KG) listOf(20.0, 15.0, 10.0) else listOf(45.0, 35.0, 15.0)).map(w.unit::toKg)
            // The stored default is added to the standard bars, so after a switch from kg to lb a
            // stored 20 kg bar matches none of the pound bars and is listed as an extra option.
            // Every option is labelled by converting it back to the display unit, so 45 lb is
            // stored in kg and shown as 45 lb again.
            ChoiceRow(
                stringResource(R.string.default_bar), w.defaultBarWeight, (bars + w.defaultBarWeight).distinct(),
                { WorkoutFormat.weight(WorkoutFormat.number(w.unit.fromKg(it)), w.unit) }, Modifier.testTag("unitsBar"),
            ) { kg -> model.updateSettings { it.copy(weight = it.weight.copy(defaultBarWeight = kg)) } }
        }
    }
}

/** The idle reminder's minutes as shown: "Off" for none. */
fun idleText(minutes: Int): String =
    if (minutes <= 0) AppText.string(R.string.off) else AppText.string(R.string.x_min, minutes)

/** A fraction as a percentage, e.g. 0.25 as "25%". */
fun percentText(value: Double): String = NumberFormat.getPercentInstance().format(value)

/**
 * Any value of zero or below shows the no-rest text. Other values are formatted as a short
 * duration.
 */
private fun restText(seconds: Int): String =
    if (seconds <= 0) AppText.string(R.string.no_rest) else DurationFormat.short(seconds.toDouble())

@Composable
fun WorkoutSettingsPage(model: AppModel, nav: Navigator) {
    val s = settingsOf(model) ?: return
    val res = LocalResources.current
    SettingsPage(stringResource(R.string.workout), nav) {
        group(res.getString(R.string.during_a_workout), key = "defaults") {
            // The stored value is added, made distinct and sorted, so a stored 45 seconds slots in
            // between 30 and 60.
            ChoiceRow(
                stringResource(R.string.default_rest), s.defaultRestSeconds,
                (listOf(0, 30, 60, 90, 120, 150, 180, 240, 300) + s.defaultRestSeconds).distinct().sorted(),
                ::restText, Modifier.testTag("defaultRest"),
            ) { secs -> model.updateSettings { it.copy(defaultRestSeconds = secs) } }
            // The stepper limits default sets to the range 1 to 10.
            StepperRow(stringResource(R.string.default_sets), s.defaultSetCount, 1..10, Modifier.testTag("defaultSets")) { n ->
                model.updateSettings { it.copy(defaultSetCount = n) }
            }
        }
        group(footer = res.getString(R.string.idle_reminder_info), key = "idle") {
            SwitchRow(stringResource(R.string.rest_over_notification), s.restNotifications, Modifier.testTag("restNotifications")) { on ->
                model.updateSettings { it.copy(restNotifications = on) }
            }
            // The same merge applies to the idle reminder, where 0 is shown as Off through
            // idleText.
            ChoiceRow(
                stringResource(R.string.idle_reminder), s.idleReminderMinutes,
                (listOf(0, 3, 5, 10, 15, 20, 30) + s.idleReminderMinutes).distinct().sorted(),
                ::idleText, Modifier.testTag("idleReminder"),
            ) { min -> model.updateSettings { it.copy(idleReminderMinutes = min) } }
        }
        group(footer = res.getString(R.string.ask_up_next_info), key = "upNext") {
            SwitchRow(stringResource(R.string.ask_up_next), s.askUpNextAfterRest, Modifier.testTag("askUpNext")) { on ->
                model.updateSettings { it.copy(askUpNextAfterRest = on) }
            }
        }
        group(footer = res.getString(R.string.apply_to_remaining_info), key = "remaining") {
            SwitchRow(stringResource(R.string.apply_to_remaining), s.applyToRemainingSets, Modifier.testTag("applyToRemaining")) { on ->
                model.updateSettings { it.copy(applyToRemainingSets = on) }
            }
        }
        group(footer = res.getString(R.string.warmups_in_muscle_map_info), key = "warmups") {
            // The options are 0%, 25%, 50% and 100% plus any stored factor, each formatted with
            // the device locale's percent style.
            ChoiceRow(
                stringResource(R.string.warmups_in_muscle_map), s.warmupFactor,
                (listOf(0.0, 0.25, 0.5, 1.0) + s.warmupFactor).distinct().sorted(),
                ::percentText, Modifier.testTag("warmupFactor"),
            ) { factor -> model.updateSettings { it.copy(warmupFactor = factor) } }
        }
        group(footer = res.getString(R.string.estimated_1rm_info), key = "oneRepMax") {
            SwitchRow(stringResource(R.string.estimated_1rm_in_progress), s.showEstimatedMax, Modifier.testTag("showEstimatedMax")) { on ->
                model.updateSettings { it.copy(showEstimatedMax = on) }
            }
        }
    }
}

/**
 * Any load kind not listed here is titled as a machine.
 */
private fun LoadKind.title(): String = AppText.string(
    when (this) {
        LoadKind.BARBELL -> R.string.barbell
        LoadKind.DUMBBELL -> R.string.dumbbell
        LoadKind.PLATE_LOADED -> R.string.plate_loaded
        LoadKind.BODYWEIGHT -> R.string.core_bodyweight
        else -> R.string.core_machine
    },
)

@Composable
fun ProgressionSettingsPage(model: AppModel, nav: Navigator) {
    val s = settingsOf(model) ?: return
    val p = s.progression
    val unit = s.weight.unit
    val res = LocalResources.current
    // The update helper wraps a change to the progression settings, so callers never copy the
    // whole settings object themselves.
    fun update(transform: (ProgressionSettings) -> ProgressionSettings) =
        model.updateSettings { it.copy(progression = transform(it.progression)) }
    SettingsPage(stringResource(R.string.progressive_overload), nav) {
        group(footer = res.getString(R.string.progression_footer), key = "mode") {
            SegmentedRow(
                stringResource(R.string.mode), p.mode, ProgressionMode.entries, { it.displayName },
                Modifier.testTag("progressionMode"),
            ) { mode -> update { it.copy(mode = mode) } }
        }
        group(res.getString(R.string.weight_steps), res.getString(R.string.weight_steps_info), key = "steps") {
            // Steps are picked in the display unit and stored in kg.
            ProgressionSettings.steppedKinds.forEach { kind ->
                val current = Math.round(unit.fromKg(p.step(kind, unit)) * 100) / 100.0
                ChoiceRow(
                    kind.title(), current, (ProgressionSettings.choices(unit) + current).distinct().sorted(),
                    { WorkoutFormat.weight(WorkoutFormat.number(it), unit) }, Modifier.testTag("step-${kind.rawValue}"),
                ) { step -> update { it.copy(steps = it.steps + (kind.rawValue to unit.toKg(step))) } }
            }
        }
        group(footer = res.getString(R.string.push_after_info), key = "stall") {
            // Unlike the other choice rows, the stored value is not merged into stallChoices. Each
            // option is labelled as a plural count of workouts.
            ChoiceRow(
                stringResource(R.string.push_after), p.stallSessions, ProgressionSettings.stallChoices,
                { res.getQuantityString(R.plurals.n_workouts, it, it) }, Modifier.testTag("pushAfter"),
            ) { n -> update { it.copy(stallSessions = n) } }
        }
        group(footer = res.getString(R.string.ease_back_in_info), key = "ease") {
            SwitchRow(stringResource(R.string.ease_back_in), p.easeBackIn, Modifier.testTag("easeBackIn")) { on ->
                update { it.copy(easeBackIn = on) }
            }
        }
    }
}

/** The maximum heart rate (typed, or the age estimate) and the five zones worked out from it. */
@Composable
fun HeartRatePage(model: AppModel, nav: Navigator) {
    val s = settingsOf(model) ?: return
    val res = LocalResources.current
    // The estimate is computed from the settings and the model's current time, and it can be null.
    val estimate = s.estimatedMaxHeartRate(model.now())
    SettingsPage(stringResource(R.string.heart_rate), nav) {
        group(key = "max") {
            // The stepper keeps the typed maximum between 120 and 220 bpm.
            StepperRow(stringResource(R.string.max_heart_rate), s.maxHeartRate, 120..220, Modifier.testTag("maxHeartRate")) { bpm ->
                model.updateSettings { it.copy(maxHeartRate = bpm) }
            }
            // The estimate row appears only when an estimate exists and differs from the stored
            // maximum. Tapping it copies the estimate in, which hides the row again.
            if (estimate != null && estimate != s.maxHeartRate) {
                NavRow(stringResource(R.string.use_age_estimate_x, estimate), Modifier.testTag("useAgeEstimate"), trailing = {}) {
                    model.updateSettings { it.copy(maxHeartRate = estimate) }
                }
            }
        }
        // The zones footer has two versions, chosen by whether a birth date is stored.
        group(
            footer = res.getString(if (s.birthDate == null) R.string.hr_zones_footer_no_age else R.string.hr_zones_footer),
            key = "zones",
        ) {
            // Each zone's upper bound is capped at the maximum heart rate when shown. For example,
            // with a maximum of 180, a zone whose upper bound is 190 reads up to 180.
            HeartRateZones.zones(s.maxHeartRate).forEach { zone ->
                ListItem(
                    headlineContent = { Text(stringResource(R.string.zone_x, zone.index)) },
                    trailingContent = {
                        Text(
                            stringResource(R.string.x_bpm, "${zone.lower}–${minOf(zone.upper, s.maxHeartRate)}"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                    colors = rowColors,
                )
            }
        }
    }
}
