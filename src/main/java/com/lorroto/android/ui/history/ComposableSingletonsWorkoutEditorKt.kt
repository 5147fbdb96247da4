package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

@Suppress("KotlinNameConvention")
internal object `ComposableSingletons$WorkoutEditorKt` {
    internal var `lambda$1197585047`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.cancel)
        )
    }

    internal var `lambda$-302631739`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save)
        )
    }

    internal var `lambda$-1711673861`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.workout_name)
        )
    }

    internal var `lambda$1379947620`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.notes)
        )
    }

    internal var `lambda$-1182532764`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = stringResource(R.string.shorter)
        )
    }

    internal var `lambda$2094219981`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.longer)
        )
    }

    internal var `lambda$-114385311`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AddCircle,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.width(Dp(8.0F))
        )
        Text(
            text = stringResource(R.string.add_exercises)
        )
    }

    internal var `lambda$-1169186650`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.width(Dp(8.0F))
        )
        Text(
            text = stringResource(R.string.copy_from_routine_or_workout)
        )
    }

    internal var `lambda$1343154345`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.SwapHoriz,
            contentDescription = null
        )
    }

    internal var `lambda$1763709772`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.replace_exercise)
        )
    }

    internal var `lambda$-1045517195`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.remove_exercise),
            color = MaterialTheme.colorScheme.error
        )
    }

    internal var `lambda$-1472356718`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }

    internal var `lambda$-1486647350`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(Dp(18.0F))
        )
        Spacer(
            modifier = Modifier.width(Dp(6.0F))
        )
        Text(
            text = stringResource(R.string.add_set)
        )
    }

    internal var `lambda$2080194762`: @Composable () -> Unit = {
        Unit
    }

    internal var `lambda$-549594060`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ok)
        )
    }

    internal var `lambda$-705574602`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    internal var `lambda$1659730880`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.time)
        )
    }

    internal var `lambda$-1103763609`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ok)
        )
    }

    internal var `lambda$-428603483`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    internal var `lambda$1473383637`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.copy_from)
        )
    }

    internal var `lambda$68967797`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.cancel)
        )
    }

    internal var `lambda$-868145980`: @Composable LazyItemScope.() -> Unit = {
        ListHeader(
            title = stringResource(R.string.routines)
        )
    }

    internal var `lambda$-1538652225`: @Composable LazyItemScope.() -> Unit = {
        ListHeader(
            title = stringResource(R.string.previous_workouts)
        )
    }

    internal var `lambda$428803629`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.no_workouts_yet),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
