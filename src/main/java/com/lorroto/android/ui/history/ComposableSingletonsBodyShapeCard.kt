/*
 * Defines body shape card slot contents as top-level lambdas, created once and reused; icon labels
 * come from string resources.
 */
package com.lorroto.android.ui.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ZoomInMap
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

/**
 * Renders nothing, for slots that must stay blank.
 */
internal val BodyShapeCardEmptyLambda: @Composable () -> Unit = { }

/**
 * The ZoomInMap image is labelled with the zoom_out string.
 */
internal val BodyShapeCardZoomOutIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ZoomInMap,
        contentDescription = stringResource(R.string.zoom_out),
    )
}

internal val BodyShapeCardProIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = stringResource(R.string.pro),
    )
}
