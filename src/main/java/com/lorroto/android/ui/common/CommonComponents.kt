package com.lorroto.android.ui.common

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorroto.android.LocalDarkTheme

/**
 * Composable members read the theme at call time, so call them only from composition.
 */
object Gb {
    val screenPadding = 16.dp
    val cardPadding = 16.dp
    val itemSpacing = 10.dp
    val cardShape = RoundedCornerShape(20.dp)
    val smallShape = RoundedCornerShape(12.dp)

    // Warm palette highlights
    val warmup = Color(0xFFF59E0B)
    val heart = Color(0xFFFF375F)

    /**
     * Content color for warmup accents: the raw warmup color in dark theme only, a separate fixed
     * color in light.
     */
    @Composable fun warmupContent(): Color = if (isDark()) warmup else Color(0xFFB45309)

    /** Primary card surface: surfaceContainer in dark, surfaceContainerLowest in light. */
    @Composable fun card(): Color = if (isDark()) MaterialTheme.colorScheme.surfaceContainer
        else MaterialTheme.colorScheme.surfaceContainerLowest

    /** Raised element inside a card (pills, inputs, subtle contrast). */
    @Composable fun card2(): Color = MaterialTheme.colorScheme.surfaceContainerHigh

    /**
     * Reads LocalDarkTheme rather than the system setting, so these colors follow whichever theme
     * the composition provides.
     */
    @Composable private fun isDark() = LocalDarkTheme.current

    /**
     * Bold numeric style for values.
     * tnum keeps digit widths stable.
     */
    @Composable
    fun number(style: TextStyle = MaterialTheme.typography.titleMedium): TextStyle =
        style.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
}
