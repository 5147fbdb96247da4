package com.lorroto.core

/**
 * Duration text formatting and parsing.
 */
object DurationFormat {
    /**
     * Compact label: `45s` for under a minute, otherwise the clock form.
     */
    fun short(seconds: Double): String {
        val total = maxOf(0, swiftRounded(seconds).toInt())
        if (total < 60) return t("%1\$ds", total)
        return clock(seconds)
    }

    /**
     * Clock label:
     * >= 1h: `H:MM:SS`
     * otherwise: `M:SS`
     */
    fun clock(seconds: Double): String {
        val total = maxOf(0, swiftRounded(seconds).toInt())
        val hours = total / 3600
        // For example, 3725 gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
        val minutes = (total % 3600) / 60
        val secs = total % 60
        return when {
            hours > 0 -> "%d:%02d:%02d".format(hours, minutes, secs)
            else -> "%d:%02d".format(minutes, secs)
        }
    }

    /**
     * Parse a duration from typed text:
     *
     * - bare number: `plainUnit` multiplier;
     * - `m:ss` / `h:mm:ss` clock form: colon-separated components;
     * - unit-suffixed fragments (`1h 30m 15s`): sum of `h`, `m`, `s` parts (case-insensitive);
     *   a bare trailing component after a unit part (e.g. `1m 30`) adds at `plainUnit`.
     */
    fun parse(text: String, plainUnit: Double): Double? {
        // Commas become dots, so "1,5" reads as 1.5.
        val normalized = text
            .trim { it == ' ' || it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            .lowercase()
            .replace(",", ".")
        if (normalized.isEmpty()) return null

        // m:ss or h:mm:ss.
        if (normalized.contains(":")) {
            val components = normalized.split(":").filter { it.isNotEmpty() }
            val nums = components.map { parseDouble(it) ?: return null }
            return when {
                // Each component shifts the total up by 60. "1:30" gives 90 and "1:02:03" gives
                // 3723. Empty components are dropped first, so "1::30" counts as two components.
                // Four or more components give null.
                nums.size >= 2 && nums.size < 4 -> nums.fold(0.0) { acc, n -> acc * 60 + n }
                else -> null
            }
        }

        // Whole-string bare number.
        parseDouble(normalized)?.let { return it * plainUnit }

        // Fragment scan: `<number><unit?>` repeated.
        var total = 0.0
        var matched = false
        var idx = 0
        val s = normalized
        while (true) {
            skipWhitespace(idx, s).also { idx = it }
            if (idx >= s.length) break
            // A fragment that is not a number ends the scan. Whatever was summed so far is kept,
            // so "1m x" gives 60. With nothing summed yet the result is null.
            val match = DECIMAL.matchAt(s, idx) ?: return if (matched) total else null
            val value = match.value.toDouble()
            idx += match.value.length
            skipWhitespace(idx, s).also { idx = it }
            val unitStart = idx
            while (idx < s.length && s[idx].isLetter()) idx++
            val unit = s.substring(unitStart, idx)
            // Only the first letter of the unit decides, so "min" and "hours" both work. A
            // fragment with no letters uses plainUnit, so "1m 30" gives 60 + 30 × plainUnit.
            when (unit.firstOrNull()) {
                'h' -> total += value * 3600
                'm' -> total += value * 60
                's' -> total += value
                else -> total += value * plainUnit
            }
            matched = true
        }
        return if (matched) total else null
    }

    private fun skipWhitespace(idx: Int, s: String): Int {
        var i = idx
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    /**
     * Optional sign, digits with an optional fraction, or a bare fraction, optional exponent.
     */
    private val DECIMAL = Regex("""[+-]?(\d+(\.\d*)?|\.\d+)([eE][+-]?\d+)?""")

    /**
     * The whole text must match, so "1m" gives null here and is handled by the fragment scan.
     */
    private fun parseDouble(text: String): Double? {
        if (DECIMAL.matches(text)) return text.toDouble()
        // Special values are mapped explicitly.
        return when (text) {
            "inf", "infinity", "+inf", "+infinity" -> Double.POSITIVE_INFINITY
            "-inf", "-infinity" -> Double.NEGATIVE_INFINITY
            "nan" -> Double.NaN
            else -> null
        }
    }
}
