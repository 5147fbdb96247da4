package com.lorroto.android.ui.settings

/** The exportable files and their MIME types. */
enum class ExportFile(val mime: String) {
    /**
     * Each entry carries the MIME type used when exporting that file.
     */
    BACKUP("application/json"),
    WORKOUTS("text/csv"),
    MEASUREMENTS("text/csv"),
}
