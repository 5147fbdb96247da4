/*
 * Converts between CSV text and rows. `line` quotes fields for output. `parse` strips a leading
 * byte-order mark, picks the delimiter from the first line, then scans character by character,
 * using a quote flag to decide whether delimiters and line breaks end a field. `records` runs
 * `parse` and keys each later row by the trimmed, lowercased header cells.
 */
package com.lorroto.core

/** Builds CSV text lines, quoting fields that need it. */
object CSV {
    /**
     * A field is quoted only if it holds a comma, quote, CR or LF, and inner quotes are doubled,
     * so a"b becomes "a""b".
     */
    fun line(fields: List<String>): String =
        fields.joinToString(",") { f ->
            if (f.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                "\"" + f.replace("\"", "\"\"") + "\""
            } else {
                f
            }
        }
}

fun CSV.parse(text: String): List<List<String>> {
    var src = text
    if (src.startsWith('\ufeff')) {
        src = src.substring(1)
    }

    // Semicolon wins only with strictly more semicolons than commas on the first line, so a tie,
    // including zero of each, gives comma.
    val delimiter: Char = run {
        val firstLine = buildString {
            for (c in src) {
                if (c == '\n' || c == '\r') break
                append(c)
            }
        }
        val semis = firstLine.count { it == ';' }
        val commas = firstLine.count { it == ',' }
        if (semis > commas) ';' else ','
    }

    val rows = mutableListOf<MutableList<String>>()
    var row = mutableListOf<String>()
    val field = StringBuilder()
    var inQuotes = false
    var i = 0
    val n = src.length

    while (i < n) {
        val c = src[i]
        if (inQuotes) {
            when (c) {
                '"' -> {
                    // Inside quotes, a doubled quote is a literal quote, and the second one is
                    // skipped.
                    if (i + 1 < n && src[i + 1] == '"') {
                        field.append('"')
                        i += 1
                    } else {
                        inQuotes = false
                    }
                }
                else -> field.append(c)
            }
        } else {
            when {
                c == '"' -> inQuotes = true
                c == delimiter -> {
                    row.add(field.toString()); field.setLength(0)
                }
                c == '\n' || c == '\r' -> {
                    // CRLF counts as one break, so it does not make an empty row.
                    if (c == '\r' && i + 1 < n && src[i + 1] == '\n') i += 1
                    row.add(field.toString()); field.setLength(0)
                    // A blank line gives one empty field and is dropped.
                    if (!(row.size == 1 && row[0].isEmpty())) rows.add(row)
                    row = mutableListOf()
                }
                else -> field.append(c)
            }
        }
        i += 1
    }

    // This keeps a last row that has no trailing newline.
    if (field.isNotEmpty() || row.isNotEmpty()) {
        row.add(field.toString())
        rows.add(row)
    }
    return rows
}

fun CSV.records(text: String): List<Map<String, String>> {
    val rows = parse(text)
    val header = rows.firstOrNull()?.map { it.trimSwiftWhitespace().lowercase() } ?: return emptyList()
    return rows.drop(1).map { values ->
        val d = mutableMapOf<String, String>()
        for ((idx, key) in header.withIndex()) {
            // Short rows leave out the missing keys, extra values are ignored, and with duplicate
            // headers the later column wins.
            if (idx < values.size) d[key] = values[idx]
        }
        d
    }
}

/** Trims tabs and Unicode space separators (including NBSP) from both ends. */
fun String.trimSwiftWhitespace(): String {
    // Only tabs and space separators count, so CR and LF are not trimmed.
    val whitespace: (Char) -> Boolean = { c ->
        c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()
    }
    var start = 0
    var end = length
    while (start < end && whitespace(this[start])) start++
    while (end > start && whitespace(this[end - 1])) end--
    return substring(start, end)
}
