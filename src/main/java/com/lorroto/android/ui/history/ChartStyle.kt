/*
 * Groups the colours and text styles a history chart uses for its grid, labels and tooltips.
 */
package com.lorroto.android.ui.history

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

internal class ChartStyle(
    val grid: Color,
    val label: TextStyle,
    val tooltip: TextStyle,
    val tooltipBg: Color,
    val onTooltip: Color,
)
