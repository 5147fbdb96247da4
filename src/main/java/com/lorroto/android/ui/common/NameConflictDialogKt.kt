/*
 * Keeps four composable lambdas, each showing one string resource as Text, so dialog slots can
 * share them.
 */
package com.lorroto.android.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorroto.android.R

/**
 * The RowScope receiver matches a Material3 button's content slot.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/**
 * Has no receiver, unlike the others, so it fits a plain label slot.
 */
internal val newNameLabel: @Composable () -> Unit = { Text(stringResource(R.string.new_name)) }

internal val replaceButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.replace)) }

internal val saveAsNewButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.save_as_new)) }
