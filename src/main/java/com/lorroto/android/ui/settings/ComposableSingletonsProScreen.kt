/*
 * Holds fixed composable lambdas for a Pro settings screen: a column of feature rows, plus the
 * texts for a remove-tester-pass confirmation, a tester code field and paste and activate actions.
 * Each lambda is built once as a property of an object, so callers get the same instance on every
 * recomposition. The receiver type decides where each one fits: RowScope lambdas go in row-scoped
 * content slots, the ColumnScope one goes in a column, and plain ones go anywhere.
 */
@file:Suppress("ktlint:standard:function-naming")

package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.ProFeature
import com.lorroto.android.R

internal object ComposableSingletonsProScreen {
    /**
     * Emits one ListItem per ProFeature entry, in declaration order, with its title and detail
     * strings resolved from resources; the icon has a null description and a primary tint, and
     * every row uses rowColors.
     */
    val proFeatureRows: @Composable ColumnScope.() -> Unit = {
        ProFeature.entries.forEach { feature ->
            ListItem(
                headlineContent = { Text(stringResource(feature.title)) },
                supportingContent = { Text(stringResource(feature.detail)) },
                leadingContent = {
                    Icon(
                        imageVector = feature.icon(),
                        contentDescription = null,
                        tint =
                            MaterialTheme.colorScheme.primary,
                    )
                },
                colors = rowColors,
            )
        }
    }

    /**
     * The error color marks this action as destructive.
     */
    val removeTesterPassLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.remove_tester_pass),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val removeTesterPassTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.remove_tester_pass_question),
        )
    }

    val removeTesterPassDetail: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.remove_tester_pass_detail),
        )
    }

    /**
     * Uses the same error color as the tester-pass removal label.
     */
    val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.remove),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
        )
    }

    val testerCodeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.tester_code))
    }

    /**
     * This is literal text rather than a string resource, so it reads the same in every locale.
     */
    val testerCodePlaceholder: @Composable () -> Unit = {
        Text("gbpro1.…")
    }

    /**
     * The 8dp end padding spaces the icon from the label text that follows it in the row.
     */
    val pasteLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentPaste,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text(stringResource(R.string.paste))
    }

    val activateLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.activate))
    }
}
