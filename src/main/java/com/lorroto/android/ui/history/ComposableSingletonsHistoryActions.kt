/*
 * Reusable cancel label for history actions; the RowScope receiver lets it fill row-based slots
 * such as button content.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

internal val HistoryActionsCancelTextLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}
