/*
 * Defines four chip style choices: neutral, accent, warning and error.
 */
package com.lorroto.android.ui.common

enum class ChipStyle { NEUTRAL, ACCENT, WARNING, ERROR }
