package com.lorroto.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.CompactNumberField
import com.lorroto.core.AppSettings
import com.lorroto.core.BodyGender
import com.lorroto.core.WeightUnit
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** A titled row of segmented buttons, one per option; [onSelect] gets the tapped one. */
@Composable
fun <T> SegmentedRow(
    title: String,
    selected: T,
    options: List<T>,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            options.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    shape = SegmentedButtonDefaults.itemShape(index, options.size),
                ) { Text(label(option), maxLines = 1) }
            }
        }
    }
}

/**
 * Name, birth date, height and gender, each saved as it changes; the name is saved on Done and
 * when the field leaves the screen.
 */
@Composable
fun AboutYouFields(model: AppModel, settings: AppSettings) {
    var name by rememberSaveable { mutableStateOf(settings.name) }
    val latest = rememberUpdatedState(name)
    DisposableEffect(Unit) { NameFieldDisposable(model, latest) }
    val focus = LocalFocusManager.current
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("aboutName"),
        label = { Text(stringResource(R.string.name_optional)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            model.updateSettings { it.copy(name = name) }
            focus.clearFocus()
        }),
    )
    BirthDateRow(settings.birthDate) { date -> model.updateSettings { it.copy(birthDate = date) } }
    LengthRow(stringResource(R.string.height), settings.heightCm, settings.weight.unit, "aboutHeight") { cm ->
        model.updateSettings { it.copy(heightCm = cm) }
    }
    SegmentedRow(
        stringResource(R.string.gender),
        settings.bodyGender,
        BodyGender.entries,
        { it.displayName },
        Modifier.testTag("aboutGender"),
    ) { gender -> model.updateSettings { it.copy(bodyGender = gender) } }
}

/** The birth date with a date picker; the close button clears it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BirthDateRow(birthDate: Instant?, onChange: (Instant?) -> Unit) {
    val zone = ZoneId.systemDefault()
    var picking by rememberSaveable { mutableStateOf(false) }
    val date = birthDate?.atZone(zone)?.toLocalDate()
    ListItem(
        headlineContent = { Text(stringResource(R.string.birth_date)) },
        modifier = Modifier.clickable { picking = true }.testTag("aboutBirthDate"),
        supportingContent = {
            Text(date?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) ?: stringResource(R.string.add))
        },
        trailingContent = date?.let {
            { IconButton({ onChange(null) }) { Icon(Icons.Filled.Close, stringResource(R.string.clear_birth_date)) } }
        },
        colors = rowColors,
    )
    if (picking) {
        // The picker works in UTC days; the chosen day is stored as its local midnight.
        val state = rememberDatePickerState(initialSelectedDateMillis = date?.let { it.toEpochDay() * DAY_MS })
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton({
                    picking = false
                    state.selectedDateMillis?.let { onChange(LocalDate.ofEpochDay(it / DAY_MS).atStartOfDay(zone).toInstant()) }
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton({ picking = false }) { Text(stringResource(R.string.cancel)) } },
        ) { DatePicker(state) }
    }
}

private const val DAY_MS = 86_400_000L

/** A length kept in cm, shown and typed in cm, or in inches when weights are in pounds. */
@Composable
internal fun LengthRow(title: String, cm: Double?, unit: WeightUnit, tag: String, onChange: (Double?) -> Unit) {
    val inches = unit == WeightUnit.LB
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CompactNumberField(
                    value = cm?.let { if (inches) Math.round(it / 2.54 * 10) / 10.0 else Math.round(it * 10) / 10.0 },
                    label = title,
                    placeholder = "–",
                    modifier = Modifier.testTag(tag),
                ) { value -> onChange(value?.let { if (inches) it * 2.54 else it }) }
                Text(stringResource(if (inches) R.string.unit_in else R.string.unit_cm))
            }
        },
        colors = rowColors,
    )
}
