package com.lorroto.android

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Whether the user may use Pro features; false unless a provider supplies a value.
internal val LocalPro: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
