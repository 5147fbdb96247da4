/*
 * History entry slot contents as top-level lambdas, built once and shared by every use; icon
 * descriptions resolve from string resources when composed.
 */
package com.lorroto.android.ui.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

/**
 * Blank slot content that draws nothing.
 */
internal val HistoryEntryEmptyLambda: @Composable () -> Unit = { }

internal val HistoryEntryLogPastWorkoutIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = stringResource(R.string.log_past_workout_title)
    )
}

/**
 * Uses the same Add icon as the log-past-workout lambda; only the measure_now description tells
 * them apart.
 */
internal val HistoryEntryMeasureNowIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = stringResource(R.string.measure_now)
    )
}

internal val HistoryEntryProIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = stringResource(R.string.pro)
    )
}
