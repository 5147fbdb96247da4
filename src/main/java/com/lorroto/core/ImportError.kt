/*
 * Two exception singletons for failed imports, an empty file or an unrecognized format, each
 * computing its message on every read.
 */
package com.lorroto.core

sealed class ImportError : Exception() {
    data object Empty : ImportError() {
        override val message get() = t("No workouts found in this file.")
    }
    data object UnrecognizedFormat : ImportError() {
        override val message get() =
            t("This file doesn't look like a workout or measurements export from Hevy or Strong.")
    }
}
