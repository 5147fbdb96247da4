package com.lorroto.android

import com.lorroto.core.localizedDecimal
import java.util.Locale

/**
 * Locale.US keeps '.' so trimming works before localizing: 2.50 becomes 2.5, and 3.00 becomes 3.
 */
internal fun number(value: Double): String = String.format(Locale.US, "%.2f", value)
    .trimEnd('0')
    .trimEnd('.')
    .localizedDecimal()

internal fun duration(seconds: Long): String = seconds.coerceAtLeast(0).let { total ->
    val hours = total / 3_600
    val minutes = (total % 3_600) / 60
    val rest = total % 60
    if (hours > 0) "%d:%02d:%02d".format(hours, minutes, rest)
    else "%d:%02d".format(minutes, rest)
}
