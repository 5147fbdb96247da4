package com.lorroto.android.ui.settings

// Formats percentage values on the workout settings page.
private val PercentTextFormatter: (Double) -> String = { value -> percentText(value) }
