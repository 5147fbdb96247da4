package com.lorroto.android.ui.settings

// Formats idle-time values on the workout settings page.
private val IdleTextFormatter: (Int) -> String = { value -> idleText(value) }
