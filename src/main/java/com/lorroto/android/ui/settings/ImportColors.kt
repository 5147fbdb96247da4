package com.lorroto.android.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lorroto.android.LocalDarkTheme

// Status colors for the import rows, each with a dark- and a light-theme variant.
internal object ImportColors {
    /**
     * Each getter reads LocalDarkTheme, so it must be called during composition and follows theme
     * changes.
     */
    val review: Color
        @Composable get() = if (LocalDarkTheme.current) Color(0xFFFFB04D) else Color(0xFFB25000)

    val renamed: Color
        @Composable get() = if (LocalDarkTheme.current) Color(0xFFFFD54F) else Color(0xFF8A6100)

    val custom: Color
        @Composable get() = if (LocalDarkTheme.current) Color(0xFF64B5FF) else Color(0xFF0059C7)
}
