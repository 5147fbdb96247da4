/*
 * Report reasons, each pairing a fixed raw string value with a display title passed through t.
 */
package com.lorroto.core.social

import com.lorroto.core.t

enum class ReportReason(val rawValue: String) {
    SPAM("spam"),
    INAPPROPRIATE("inappropriate"),
    HARASSMENT("harassment"),
    OTHER("other");

    /**
     * Computed on every read through t rather than stored in the constant.
     */
    val title: String
        get() = when (this) {
            SPAM -> t("Spam")
            INAPPROPRIATE -> t("Inappropriate name or photo")
            HARASSMENT -> t("Harassment")
            OTHER -> t("Something else")
        }
}
