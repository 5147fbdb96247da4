/*
 * Keeps the fixed labels and warning text for a cleanup delete flow as single shared composable
 * lambdas, built once when the object is first accessed. These are a delete-selected label with an
 * icon, a cannot-be-undone notice, and Delete and Cancel labels. Callers place the RowScope ones
 * into button-style slots.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.R

/**
 * Each entry passes a fixed integer key and tracked set to false to composableLambdaInstance. It
 * then casts the result to the function type that callers expect.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsCleanupScreen {
    internal val deleteSelectedLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -802585747, false,
        @Composable { _: RowScope ->
            Icon(Icons.Outlined.Delete, contentDescription = null)
            // An 8 dp gap separates the icon from the text that follows in the row.
            Spacer(modifier = Modifier.width(8.dp))
            // The icon's null contentDescription leaves this text as the only spoken name of the
            // action.
            Text(stringResource(id = R.string.delete_selected))
        }
    ) as @Composable RowScope.() -> Unit

    internal val cantBeUndoneText: @Composable () -> Unit = composableLambdaInstance(
        2041824392, false,
        @Composable { Text(stringResource(R.string.cant_be_undone)) }
    ) as @Composable () -> Unit

    internal val deleteLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        961238528, false,
        @Composable { _: RowScope -> Text(stringResource(R.string.delete)) }
    ) as @Composable RowScope.() -> Unit

    /**
     * This is a distinct instance from the backup screen's cancelLabel, even though both show the
     * same string.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        526732930, false,
        @Composable { _: RowScope -> Text(stringResource(R.string.cancel)) }
    ) as @Composable RowScope.() -> Unit
}
