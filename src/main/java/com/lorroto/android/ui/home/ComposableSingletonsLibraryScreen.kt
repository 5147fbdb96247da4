/*
 * Holds the library screen's back-arrow icon as a top-level composable lambda, reused wherever a
 * back icon slot is needed.
 */
package com.lorroto.android.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

/**
 * The arrow mirrors in right-to-left layouts and has a localized accessibility label.
 */
internal val libraryBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back)
    )
}
