package com.lorroto.android.ui.workout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

/**
 * These are shared single instances of fixed sheet contents, so one lambda object serves every
 * recomposition.
 */
object `ComposableSingletons$WorkoutSheetsKt` {
    /**
     * titleMedium sets these three labels larger than the labels that use the default style.
     */
    internal val `lambda$_1965941500`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.finish_workout),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$760873702`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.add_another_exercise),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$1495629191`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.save_workout),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$64602980`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.keep_going))
    }

    internal val `lambda$854557787`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.discard))
    }

    internal val `lambda$_1262477232`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.discard_this_workout))
    }

    /**
     * The error colour marks discarding as destructive.
     */
    internal val `lambda$279803593`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.discard_workout),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$369863883`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }

    /**
     * This has the same content as the lambda above but is a separate instance, so changing one
     * leaves the other as it is.
     */
    internal val `lambda$_172760965`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }

    internal val `lambda$_200580750`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.save))
    }

    internal val `lambda$_2036366765`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.note_placeholder))
    }

    internal val `lambda$_259887167`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.note_shown_every_time))
    }

    internal val `lambda$1540232623`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.got_it))
    }

    internal val `lambda$774868294`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.use_normal_weights))
    }

    /**
     * An 8 dp gap separates icon and label. The icon is decorative because the text names the
     * action.
     */
    internal val `lambda$_886964347`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.SelfImprovement,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(id = R.string.use_easier_plan))
    }
}
