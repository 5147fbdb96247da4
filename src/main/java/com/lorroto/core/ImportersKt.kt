package com.lorroto.core

private val swiftDecimal = Regex("""[+-]?(\d+(\.\d*)?|\.\d+)([eE][+-]?\d+)?""")
private val swiftSpecial = Regex("""[+-]?(inf|infinity|nan)""", RegexOption.IGNORE_CASE)

/**
 * Mirrors Swift's Double(String): accepts plain decimals (with optional exponent) and
 * inf/infinity/nan in any case; anything else is null.
 */
fun swiftDouble(s: String): Double? {
    if (swiftDecimal.matches(s)) return s.toDoubleOrNull()
    if (swiftSpecial.matches(s)) {
        // The sign is read before trimming, so "-INF" gives negative infinity, while a signed nan
        // stays NaN.
        val neg = s.startsWith('-')
        return when (s.trimStart('+', '-').lowercase()) {
            "nan" -> Double.NaN
            else -> if (neg) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
        }
    }
    return null
}
