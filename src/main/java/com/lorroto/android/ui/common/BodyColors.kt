package com.lorroto.android.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lorroto.android.LocalDarkTheme
import kotlin.math.min

/** Theme-derived body silhouette colors. [idle] and [base] pick a grey for the current light or
 *  dark theme; [heat] shades a value with the accent color, clamping values above 1. */
object BodyColors {
    @Composable fun idle(): Color = Color(if (isDark()) 0xFF3D3D3D else 0xFFCCCCCC)
    @Composable fun base(): Color = Color(if (isDark()) 0xFF292929 else 0xFFE3E3E3)

    /** Accent color scaled by [value]; zero or less gives the resting [idle] color. */
    @Composable
    fun heat(value: Double, accent: Color = MaterialTheme.colorScheme.primary): Color {
        // Checked before clamping, so zero and negative values show the idle grey rather than a
        // faint accent.
        if (value <= 0) return idle()
        // Values above 1 saturate: 2.5 gives full alpha, while 0.5 gives 0.28 + 0.36 = 0.64.
        val t = min(value, 1.0)
        // Alpha ramps from 0.28 up to 1.0 as the clamped value grows.
        return accent.copy(alpha = (0.28 + t * 0.72).toFloat())
    }

    @Composable private fun isDark(): Boolean = LocalDarkTheme.current
}
