package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.ExerciseImage
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.core.BodyGender
import com.lorroto.core.Exercise
import com.lorroto.core.Muscle
import com.lorroto.core.WorkoutFormat

/** The search box of the library and the picker; the clear button shows once there is text. */
@Composable
internal fun SearchField(query: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth().testTag("searchField"),
        placeholder = { Text(placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = { onChange("") }, content = clearSearchIcon) }
        },
        singleLine = true,
        shape = Gb.smallShape,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    )
}

/** Opens the muscle filter; a badge counts the muscles chosen. */
@Composable
internal fun MuscleFilterButton(muscles: Set<Muscle>, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.testTag("muscleFilter")) {
        BadgedBox(badge = { if (muscles.isNotEmpty()) Badge { Text(muscles.size.toString()) } }) {
            Icon(Icons.Default.FilterList, contentDescription = stringResource(R.string.filter_by_muscle))
        }
    }
}

/**
 * Picks the muscles to filter by, on the body map or by name. Each tap reports the new set at
 * once; the button closes the sheet and names how many exercises match.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun MuscleFilterSheet(
    model: AppModel,
    muscles: Set<Muscle>,
    gender: BodyGender,
    onChange: (Set<Muscle>) -> Unit,
    onDismiss: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    val onToggle = remember(haptics, onChange, muscles) { MuscleFilterSheetToggle(haptics, onChange, muscles) }
    val count = remember(muscles, model.library) { model.library.search("", muscles = muscles).size }
    // By body region first, then by name within a region.
    val order = remember { Muscle.entries.sortedWith(MuscleDisplayNameOrder(MuscleGroupOrder())) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.filter_by_muscle), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.muscle_filter_hint), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            MuscleMap(muscles.associateWith { 1.0 }, gender, Modifier.fillMaxWidth().height(220.dp), onTap = onToggle)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                order.forEach { muscle ->
                    FilterChip(
                        selected = muscle in muscles,
                        onClick = { onToggle(muscle) },
                        label = { Text(muscle.displayName) },
                        modifier = Modifier.testTag("muscleChip-${muscle.rawValue}"),
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onChange(emptySet()) }, enabled = muscles.isNotEmpty(), content = clearButtonText)
                Spacer(Modifier.weight(1f))
                Button(onClick = onDismiss, modifier = Modifier.testTag("showMatches")) {
                    Text(pluralStringResource(R.plurals.show_x_exercises, count, count))
                }
            }
        }
    }
}

/** Adds [muscle] to the filter, or takes it out when it is already in. */
internal fun toggle(haptics: HapticFeedback, onChange: (Set<Muscle>) -> Unit, muscles: Set<Muscle>, muscle: Muscle) {
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    onChange(if (muscle in muscles) muscles - muscle else muscles + muscle)
}

/** An exercise row of the library and the picker: picture, name, muscles and equipment. */
@Composable
internal fun ExerciseRowContent(model: AppModel, ex: Exercise, modifier: Modifier = Modifier, selected: Boolean = false) {
    Row(
        modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ExerciseImage(model, ex.id, 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(ex.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(WorkoutFormat.muscleList(ex.primaryMuscles), ex.equipment?.displayName).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (selected) selectedCheckIconInList()
    }
}
