/*
 * Compact single-line numeric and duration inputs for set rows, plus a row of cardio metric fields
 * built from them. Both inputs wrap BasicTextField and share the same decoration box, text style,
 * select-all on first focus and optional vertical-drag adjustment. Each field keeps its own text
 * in saveable state keyed by its label and pushes edits out through update only when the text is
 * acceptable. A LaunchedEffect re-syncs the text when the caller's value changes. CardioFields
 * lays out one column per machine metric and converts distance and speed between stored units and
 * kilometres or miles for display.
 */
package com.lorroto.android.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorroto.android.LocalDarkTheme
import com.lorroto.android.R
import com.lorroto.android.number
import com.lorroto.core.CardioMachine
import com.lorroto.core.DurationFormat
import com.lorroto.core.SetTarget
import com.lorroto.core.WeightUnit
import kotlin.math.round
import kotlin.math.roundToInt

val CompactFieldHeight = 44.dp
val DenseFieldHeight = 40.dp

// Vertical drags snap the value to the step grid and move it by one step per notch of travel.
private fun Modifier.valueDrag(dragStep: Double?, value: Double?, notch: Float, update: (Double?) -> Unit): Modifier =
    if (dragStep == null) this else pointerInput(dragStep, value, notch) {
        // Upward travel is counted as positive because upward drag amounts are negative. The total
        // is reset on each drag start and applied once at drag end. For example, value 12.3, step
        // 0.5 and 30 px of travel with a 14 px notch give round(2.14) = 2 steps. The value snaps
        // to round(24.6) × 0.5 = 12.5, then adds 2 × 0.5 to give 13.5, and it is never below 0.
        var pixels = 0f
        // pointerInput is keyed on dragStep, value and notch, so the detector restarts with fresh
        // captured values whenever any of them changes.
        detectVerticalDragGestures(
            onDragStart = { pixels = 0f },
            onVerticalDrag = { change, amount -> change.consume(); pixels -= amount },
            onDragEnd = {
                val steps = (pixels / notch).roundToInt()
                if (steps != 0) update((round((value ?: 0.0) / dragStep) * dragStep + steps * dragStep).coerceAtLeast(0.0))
            },
        )
    }

@Composable
private fun CompactFieldBox(enabled: Boolean, valid: Boolean, focused: Boolean, content: @Composable () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val dark = LocalDarkTheme.current
    val shape = RoundedCornerShape(10.dp)
    // The error border takes precedence over the focus border, but only while enabled. A disabled
    // field with invalid text shows no border.
    val border = when {
        enabled && !valid -> BorderStroke(2.dp, colors.error)
        focused -> BorderStroke(2.dp, colors.primary)
        else -> null
    }
    // Dark theme uses the higher container tones. A disabled dark field gets the same tone as an
    // enabled light one.
    val field = if (dark && enabled) colors.surfaceContainerHighest
        else if (dark) colors.surfaceContainerHigh
        else if (enabled) colors.surfaceContainerHigh else colors.surfaceContainer

    // fillMaxSize makes the surface fill the width and height set on the text field. The border is
    // drawn only when one was chosen above.
    Surface(Modifier.fillMaxSize().then(if (border != null) Modifier.border(border, shape) else Modifier), shape, color = field) {
        Box(Modifier.padding(horizontal = 4.dp), contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * Disabled text is drawn at 55% alpha. Tabular figures keep every digit the same width, so centred
 * numbers do not shift while typing or dragging. bodyLarge is merged in to supply the font size
 * and line height.
 */
@Composable
private fun compactTextStyle(enabled: Boolean) = TextStyle(
    color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
    fontWeight = FontWeight.SemiBold,
    textAlign = TextAlign.Center,
    fontFeatureSettings = "tnum",
).merge(MaterialTheme.typography.bodyLarge)

private fun accepts(required: Boolean, minimum: Double, maximum: Double, integer: Boolean, text: String): Boolean {
    val value = text.replace(',', '.').toDoubleOrNull()
    return if (text.isBlank()) !required else value != null && value.isFinite() && value >= minimum && value <= maximum && (!integer || value % 1.0 == 0.0)
}

/**
 * plainUnit goes to DurationFormat.parse unchanged. Results that are non-finite or negative become
 * null, the same as unparseable text.
 */
private fun parseDuration(plainUnit: Double, text: String): Double? =
    DurationFormat.parse(text, plainUnit)?.takeIf { it.isFinite() && it >= 0 }

/**
 * Rounds to two decimals for display, e.g. 5000 m / 1609.344 = 3.10686 becomes 3.11.
 */
private fun rounded(value: Double): Double = Math.round(value * 100.0) / 100.0

@Composable
fun CompactNumberField(
    value: Double?,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    width: Dp = 68.dp,
    enabled: Boolean = true,
    integer: Boolean = false,
    required: Boolean = false,
    minimum: Double = if (required) 1.0 else 0.0,
    maximum: Double = Double.MAX_VALUE,
    height: Dp = CompactFieldHeight,
    validity: (Boolean) -> Unit = {},
    dragStep: Double? = null,
    update: (Double?) -> Unit,
) {
    // Text and selection survive configuration changes. Keying on label gives each differently
    // labelled field its own state and resets it when the label changes.
    var field by rememberSaveable(label, stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue(value?.let(::number).orEmpty())) }
    val text = field.text
    // Set while the user is typing, so that a value from outside that does not match the typed
    // text cannot overwrite it mid-edit.
    var ownEdit by rememberSaveable(label) { mutableStateOf(false) }
    LaunchedEffect(value) {
        when {
            // If the incoming value equals the parsed text, the edit has round-tripped and the
            // text is kept as typed; "2." stays "2." rather than being reformatted to the value
            // 2.0. Blank text and a null value also match, since both sides are null.
            value == text.replace(',', '.').toDoubleOrNull() -> ownEdit = false
            // Only values that did not come from typing replace the text, such as drags or outside
            // changes.
            !ownEdit -> field = TextFieldValue(value?.let(::number).orEmpty())
        }
    }
    // Recomputed from the current text on every composition. It drives the error border and the
    // accessibility error.
    val valid = accepts(required, minimum, maximum, integer, text)
    val focusManager = LocalFocusManager.current
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    var wasFocused by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // One drag notch is 14 dp, converted to pixels for the current density.
    val notchPx = with(LocalDensity.current) { 14.dp.toPx() }

    // validity is reported on every edit, but update runs only for acceptable text. Blank text in
    // an optional field therefore sends null, and invalid text leaves the caller's value
    // unchanged.
    BasicTextField(
        value = field,
        onValueChange = {
            field = it
            ownEdit = true
            val nextValid = accepts(required, minimum, maximum, integer, it.text)
            validity(nextValid)
            if (nextValid) update(it.text.replace(',', '.').toDoubleOrNull())
        },
        modifier = modifier
            .width(width)
            .height(height)
            .valueDrag(dragStep?.takeIf { enabled }, value, notchPx) { ownEdit = false; update(it?.coerceAtMost(maximum)) }
            .onFocusChanged {
                // Selects all text only when focus is newly gained, so later focus events while
                // focused do not undo the user's cursor placement.
                if (it.isFocused && !wasFocused) field = field.copy(selection = TextRange(0, field.text.length))
                wasFocused = it.isFocused
            }
            .semantics(mergeDescendants = false) {
                contentDescription = label
                // Mirrors the border rule, so an invalid value is announced only while the field
                // is enabled.
                if (enabled && !valid) error("Invalid value")
            },
        enabled = enabled,
        textStyle = compactTextStyle(enabled),
        keyboardOptions = KeyboardOptions(keyboardType = if (integer) KeyboardType.Number else KeyboardType.Decimal, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        singleLine = true,
        interactionSource = interaction,
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { inner ->
            CompactFieldBox(enabled = enabled, valid = valid, focused = focused) {
                // The placeholder is drawn first so the inner field, with its cursor, sits on top.
                if (text.isEmpty()) Text(placeholder, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant, textAlign = TextAlign.Center)
                inner()
            }
        },
    )
}

@Composable
fun CompactDurationField(
    seconds: Double?,
    label: String,
    modifier: Modifier = Modifier,
    width: Dp = 72.dp,
    plainUnit: Double = 1.0,
    enabled: Boolean = true,
    height: Dp = CompactFieldHeight,
    dragStep: Double? = null,
    update: (Double?) -> Unit,
) {
    // The text is shown in clock form from DurationFormat.clock. Unlike the number field, there is
    // no ownEdit flag.
    var field by rememberSaveable(label, stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue(seconds?.let(DurationFormat::clock).orEmpty())) }
    val text = field.text
    LaunchedEffect(seconds) {
        // Runs when seconds changes and rewrites the text only if the current text does not parse
        // to that value. Text the user typed that produced the value is therefore kept.
        if (DurationFormat.parse(text, plainUnit) != seconds) field = TextFieldValue(seconds?.let(DurationFormat::clock).orEmpty())
    }
    val valid = text.isBlank() || parseDuration(plainUnit, text) != null
    val focusManager = LocalFocusManager.current
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    var wasFocused by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val notchPx = with(LocalDensity.current) { 14.dp.toPx() }

    BasicTextField(
        value = field,
        onValueChange = {
            field = it
            if (it.text.isBlank()) update(null) else parseDuration(plainUnit, it.text)?.let(update)
        },
        modifier = modifier
            .width(width)
            .height(height)
            .valueDrag(dragStep?.takeIf { enabled }, seconds, notchPx, update)
            .onFocusChanged {
                if (it.isFocused && !wasFocused) field = field.copy(selection = TextRange(0, field.text.length))
                wasFocused = it.isFocused
            }
            .semantics(mergeDescendants = false) {
                contentDescription = label
                if (enabled && !valid) error("Invalid time")
            },
        enabled = enabled,
        textStyle = compactTextStyle(enabled),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        singleLine = true,
        interactionSource = interaction,
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { inner ->
            CompactFieldBox(enabled = enabled, valid = valid, focused = focused) {
                // Hints "min" when plain numbers count as minutes (plainUnit 60) and "sec" for any
                // other unit.
                if (text.isEmpty()) Text(if (plainUnit == 60.0) "min" else "sec", style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                inner()
            }
        },
    )
}

@Composable
fun CardioFields(
    values: SetTarget,
    machine: CardioMachine,
    unit: WeightUnit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = CompactFieldHeight,
    dragEnabled: Boolean = false,
    onChange: (SetTarget) -> Unit,
) {
    // Distance and speed units follow the weight unit: kilograms give km and km/h, anything else
    // gives miles and mph.
    val metric = unit == WeightUnit.KG
    // 1 mile is 1.609344 km. Stored speed is divided by this for display, so 10 km/h shows as 6.21
    // mph, and typing 6.21 stores 6.21 × 1.609344 ≈ 9.99.
    val kmPerUnit = if (metric) 1.0 else 1.609344
    val metersPerUnit = if (metric) 1000.0 else 1609.344
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Adds one equal-weight column per metric, in the order machine.metrics lists them.
        machine.metrics.forEach { metric ->
            val heading = when (metric) {
                CardioMachine.Metric.DURATION -> stringResource(R.string.cardio_time)
                CardioMachine.Metric.DISTANCE -> stringResource(if (unit == WeightUnit.KG) R.string.cardio_distance_km else R.string.cardio_distance_mi)
                CardioMachine.Metric.LEVEL -> machine.levelTitle.uppercase(LocalConfiguration.current.locales[0])
                CardioMachine.Metric.INCLINE -> stringResource(R.string.cardio_incline)
                CardioMachine.Metric.SPEED -> stringResource(if (unit == WeightUnit.KG) R.string.cardio_kmh else R.string.cardio_mph)
                CardioMachine.Metric.CADENCE -> machine.cadenceUnit.uppercase()
                CardioMachine.Metric.CALORIES -> stringResource(R.string.cardio_kcal)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The heading stays on one line and steps its font down to 8 sp to fit narrow
                // columns.
                Text(
                    heading,
                    style = MaterialTheme.typography.labelSmall,
                    autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = MaterialTheme.typography.labelSmall.fontSize),
                    fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, softWrap = false, textAlign = TextAlign.Center,
                )
                val fieldModifier = Modifier.fillMaxWidth()
                // This label becomes both the accessibility description and the saveable-state
                // key. Adding the metric title keeps the fields in a row from sharing state.
                val fieldLabel = "$label ${metric.title.lowercase(LocalConfiguration.current.locales[0])}"
                when (metric) {
                    // plainUnit 60 makes a bare number count as minutes and shows the "min" hint.
                    // Drag steps are 30.
                    CardioMachine.Metric.DURATION -> CompactDurationField(values.duration, fieldLabel, fieldModifier, width = Dp.Unspecified, plainUnit = 60.0, enabled = enabled, height = height, dragStep = if (dragEnabled) 30.0 else null) { onChange(values.copy(duration = it)) }
                    // Stored distance is divided by metres per unit and rounded for display. Typed
                    // kilometres or miles are multiplied back before storing. Drag steps are 0.1.
                    CardioMachine.Metric.DISTANCE -> CompactNumberField(values.distance?.let { rounded(it / metersPerUnit) }, fieldLabel, "–", fieldModifier, width = Dp.Unspecified, enabled = enabled, height = height, dragStep = if (dragEnabled) 0.1 else null) { onChange(values.copy(distance = it?.times(metersPerUnit))) }
                    CardioMachine.Metric.LEVEL -> CompactNumberField(values.level, fieldLabel, "–", fieldModifier, width = Dp.Unspecified, enabled = enabled, height = height, dragStep = if (dragEnabled) 1.0 else null) { onChange(values.copy(level = it)) }
                    // Incline alone widens the typed range below zero, down to -100.
                    CardioMachine.Metric.INCLINE -> CompactNumberField(values.incline, fieldLabel, "–", fieldModifier, width = Dp.Unspecified, enabled = enabled, minimum = -100.0, height = height, dragStep = if (dragEnabled) 0.5 else null) { onChange(values.copy(incline = it)) }
                    CardioMachine.Metric.SPEED -> CompactNumberField(values.speed?.let { rounded(it / kmPerUnit) }, fieldLabel, "–", fieldModifier, width = Dp.Unspecified, enabled = enabled, height = height, dragStep = if (dragEnabled) 0.1 else null) { onChange(values.copy(speed = it?.times(kmPerUnit))) }
                    CardioMachine.Metric.CADENCE -> CompactNumberField(values.cadence, fieldLabel, "–", fieldModifier, width = Dp.Unspecified, enabled = enabled, height = height, dragStep = if (dragEnabled) 1.0 else null) { onChange(values.copy(cadence = it)) }
                    CardioMachine.Metric.CALORIES -> CompactNumberField(values.calories, fieldLabel, "–", fieldModifier, width = Dp.Unspecified, enabled = enabled, height = height, dragStep = if (dragEnabled) 1.0 else null) { onChange(values.copy(calories = it)) }
                }
            }
        }
    }
}
