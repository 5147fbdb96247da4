/*
 * Keeps three history-screen settings as Compose state read once from a private preferences file.
 * Each setter assigns the state first, so readers recompose, then writes that same key so the
 * value persists.
 */
package com.lorroto.android.ui.history

import android.content.Context

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit

import com.lorroto.core.StatsRange

class HistoryPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("lorroto.history", Context.MODE_PRIVATE)
    /**
     * A missing key becomes an empty string, and MONTHS2 is used whenever fromRawValue returns
     * null.
     */
    val statsRange = mutableStateOf(StatsRange.fromRawValue(prefs.getString("statsRange", null) ?: "") ?: StatsRange.MONTHS2)
    val progressWeeks = mutableIntStateOf(prefs.getInt("progressWeeks", 8))
    val bodyShape3D = mutableStateOf(prefs.getBoolean("bodyShape3D", true))

    fun setStatsRange(value: StatsRange) {
        statsRange.value = value
        prefs.edit { putString("statsRange", value.rawValue) }
    }

    fun setProgressWeeks(value: Int) {
        progressWeeks.intValue = value
        prefs.edit { putInt("progressWeeks", value) }
    }

    fun setBodyShape3D(value: Boolean) {
        bodyShape3D.value = value
        prefs.edit { putBoolean("bodyShape3D", value) }
    }
}
