/*
 * Holds reusable composable lambdas as fixed fields, so each slot content is created once and
 * shared instead of rebuilt on every call. Title and icon lambdas take no receiver, while button
 * labels extend RowScope so they fit a button's content slot. Each reads its text from string
 * resources at composition time, so the shown text follows the current locale.
 */
package com.lorroto.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

/**
 * Shared composable lambdas used by the app shell.
 */
object ComposableSingletons {
    object AppShell {
        @JvmField
        val proTitle: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.lorroto_pro))
        }

        @JvmField
        val okButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.ok))
        }

        @JvmField
        val proIcon: @Composable () -> Unit = @Composable {
            // A null description marks the icon as decorative, so accessibility services skip it.
            Icon(
                Icons.Filled.WorkspacePremium,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }

        /**
         * Shows the same text as okButtonLabel but is kept as a separate field.
         */
        @JvmField
        val proOkButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.ok))
        }

        @JvmField
        val testerCodeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.enter_tester_code))
        }

        @JvmField
        val appTitle: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.app_name))
        }
    }
}
