package com.lorroto.core

import java.text.DecimalFormatSymbols

/** Resolves [english] through the active resolver and formats it with [args]. */
fun t(english: String, vararg args: Any?): String = CoreStrings.active.text(null, english, args)

/** [t] with a disambiguating context, for English phrases that mean different things in the UI. */
fun tc(context: String, english: String, vararg args: Any?): String =
    CoreStrings.active.text(context, english, args)

/** Picks the one/other form for [count] through the active resolver. */
fun tp(count: Int, one: String, other: String, vararg args: Any?): String =
    CoreStrings.active.plural(one, other, count, args)

/** Joins [items] as "A and B" or "A, B and C", using translated separators. */
fun listText(items: List<String>): String = when (items.size) {
    // Examples: [] gives "", ["A", "B"] gives "A and B", ["A", "B", "C"] gives "A, B and C".
    0 -> ""
    1 -> items[0]
    else -> t(
        "%1${'$'}s and %2${'$'}s",
        items.dropLast(1).joinToString(separator = t(", ")), items.last(),
    )
}

/** Swaps a US-formatted decimal's "." for the current locale's separator (e.g. Spanish "80,5 kg"). */
fun localizedDecimal(us: String): String {
    // Uses textLocale, so inside inEnglish the separator is '.' and the input is returned
    // unchanged.
    val separator = DecimalFormatSymbols.getInstance(CoreStrings.textLocale).decimalSeparator
    // Replaces every '.', so [us] should be a bare number like "80.5".
    return if (separator == '.') us else us.replace('.', separator)
}

@JvmName("localizedDecimalOf")
fun String.localizedDecimal(): String = localizedDecimal(this)
