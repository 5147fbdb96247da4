package com.lorroto.core

/** Builds CSV text lines, quoting fields that need it. */
object CSV {
    /**
     * Quotes any field with comma, quote or line break, doubling inner quotes.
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
