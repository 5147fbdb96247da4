package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorroto.android.R
import com.lorroto.android.ui.common.SectionHeader

/** Back-arrow icon. */
internal val arrowBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }

/** More-options (three vertical dots) icon. */
internal val moreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.more)) }

/** Group icon. */
internal val groupIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Group, contentDescription = null) }

/** Edit-Workout label. */
internal val editWorkoutText: @Composable () -> Unit = { Text(stringResource(R.string.edit_workout)) }

/** Edit pencil icon. */
internal val editIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Edit, contentDescription = null) }

/** Copy icon. */
internal val copyIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ContentCopy, contentDescription = null) }

/** Log-Again label. */
internal val logAgainCopyText: @Composable () -> Unit = { Text(stringResource(R.string.log_again_copy)) }

/** Save-As-Routine icon. */
internal val saveAltIcon: @Composable () -> Unit = { Icon(Icons.Outlined.SaveAlt, contentDescription = null) }

/** Save-As-Routine label. */
internal val saveAsRoutineText: @Composable () -> Unit = { Text(stringResource(R.string.save_as_routine)) }

/** Delete-Workout label, in the error color. */
internal val deleteWorkoutText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.delete_workout),
        color = MaterialTheme.colorScheme.error,
    )
}

/** Delete icon, tinted with the error color. */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
}

/** "Heart rate" section header. */
internal val heartRateHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.heart_rate)) }

/** "Exercises" section header. */
internal val exercisesHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(stringResource(R.string.exercises)) }

/** "OK" button label. */
internal val okText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }

/** "Saved as routine" message. */
internal val savedAsRoutineText: @Composable () -> Unit = { Text(stringResource(R.string.saved_as_routine)) }

/** Empty content slot. */
internal val emptyContent: @Composable () -> Unit = {  }

/** Empty content slot. */
internal val emptyContentAfter: @Composable () -> Unit = {  }

/** Up-arrow icon, described as "close". */
internal val keyboardArrowUpIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.KeyboardArrowUp,
        contentDescription = stringResource(R.string.close),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** "Muscles worked" label. */
internal val musclesWorkedText: @Composable () -> Unit = { Text(stringResource(R.string.muscles_worked)) }

/** Close (X) icon. */
internal val dialogCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
    )
}

/** "Done" button label. */
internal val doneText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.done)) }
