/*
 * Renders one exercise row inside a lazy list. The row's checked look comes from whether the
 * exercise id is in the caller's shared selected list. Taps pass the same arguments to
 * toggleExercise in both modes. The info button writes the id into the shared details state for
 * the caller to act on.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.core.Exercise

/** One exercise row in the picker. Tapping the row toggles the exercise (as a checkbox when
 *  [multiSelect] is set, as a plain click otherwise); the info button shows the exercise's details. */
@Composable
internal fun LazyItemScope.ExercisePickerItem(
    index: Int,
    items: List<Exercise>,
    selected: SnapshotStateList<String>,
    multiSelect: Boolean,
    onPick: (List<String>) -> Unit,
    onDismiss: () -> Unit,
    model: AppModel,
    details: MutableState<String?>,
) {
    val ex = items[index]
    // Reading the snapshot list makes the row recompose when the selection changes. Membership is
    // by id.
    val checked = selected.contains(ex.id)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both branches call toggleExercise the same way. Only toggleable reports a checkbox role
        // and checked state to accessibility.
        val rowSelect =
            if (multiSelect) {
                Modifier.toggleable(
                    value = checked,
                    role = Role.Checkbox,
                    onValueChange = { toggleExercise(multiSelect, selected, onPick, onDismiss, ex.id) },
                )
            } else {
                Modifier.clickable { toggleExercise(multiSelect, selected, onPick, onDismiss, ex.id) }
            }
        // weight(1f) gives the content all the width the info button leaves. Test tags use the
        // name, so two exercises with the same name share a tag.
        ExerciseRowContent(
            model = model,
            ex = ex,
            modifier = rowSelect.weight(1f).testTag("pickExercise-${ex.name}"),
            selected = checked,
        )
        // This only records which exercise to describe. Showing it is up to whatever reads
        // details.
        IconButton(onClick = { details.value = ex.id }, modifier = Modifier.testTag("exerciseInfo-${ex.name}")) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = stringResource(R.string.about_x, ex.name),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
