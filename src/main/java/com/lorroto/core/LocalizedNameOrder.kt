package com.lorroto.core

import java.text.Normalizer

/**
 * Name ordering by per-character rank: whitespace first, then the listed punctuation,
 * then other symbols, then digits (0→9), then letters (case-folded).
 */
object LocalizedNameOrder : Comparator<String> {
    private val combiningMarks = Regex("\\p{Mn}+")
    private const val PUNCTUATION = "_-,;:!?.'‘’\"“”()[]{}@*/\\&#%`^+<=>|~\$"

    /** Rank for one base character. */
    private fun primary(c: Char): Int = when {
        c.isWhitespace() -> 0
        // Rank follows position in PUNCTUATION, so '_' is 100 and '-' is 101.
        PUNCTUATION.indexOf(c) >= 0 -> 100 + PUNCTUATION.indexOf(c)
        // '0' (code 48) ranks 1000 and '9' ranks 1009, below every letter at 2000 and up.
        c in '0'..'9' -> c.code + 952
        c.isLetter() -> 2000 + c.lowercaseChar().code // letters after digits
        else -> 200 + minOf(c.code, 799)
    }

    // Compare decomposed (NFD) base characters only, so a diacritic can never reorder a name:
    // "Ärmel" sorts as A, not after "az".
    private fun base(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(combiningMarks, "")

    override fun compare(a: String, b: String): Int {
        val ka = base(a).map { primary(it) }
        val kb = base(b).map { primary(it) }

        for (i in 0 until minOf(ka.size, kb.size)) {
            if (ka[i] != kb[i]) return ka[i].compareTo(kb[i])
        }
        // If one key is a prefix of the other, the shorter name sorts first.
        if (ka.size != kb.size) return ka.size.compareTo(kb.size)

        // Bases tie ("Ärmel" vs "armel"): fall back to the lowercased, decomposed names.
        val lower = a.lowercase()
        // "armel" sorts before "Ärmel" because the decomposed mark U+0308 compares above 'r'.
        // Names that differ only in case still compare equal.
        val nA = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val nB = Normalizer.normalize(b.lowercase(), Normalizer.Form.NFD)
        return nA.compareTo(nB)
    }
}
