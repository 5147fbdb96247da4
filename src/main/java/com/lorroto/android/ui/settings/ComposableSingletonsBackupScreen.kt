/*
 * Holds shared composable pieces for restoring a backup: a title text, plus Restore and Cancel
 * labels typed as RowScope content, which is the receiver that Material3 button content slots
 * take.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.lorroto.android.R

/**
 * Each cast narrows the object that composableLambdaInstance returns to a plain composable
 * function type, so the unchecked-cast warnings are suppressed.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsBackupScreen {
    internal val restoreBackupTitle: @Composable () -> Unit = composableLambdaInstance(
        -1005736130, false,
        @Composable { Text(stringResource(R.string.restore_this_backup)) }
    ) as @Composable () -> Unit

    /**
     * The RowScope parameter goes unused and exists only to fit a row content slot.
     */
    internal val restoreLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1375850149, false,
        @Composable { _: RowScope -> Text(stringResource(R.string.restore)) }
    ) as @Composable RowScope.() -> Unit

    internal val cancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1981624931, false,
        @Composable { _: RowScope -> Text(stringResource(R.string.cancel)) }
    ) as @Composable RowScope.() -> Unit
}
