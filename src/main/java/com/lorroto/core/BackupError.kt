/*
 * Defines the two failures a restore can report, each with a fixed message built by t.
 */
package com.lorroto.core

/** Why restoring a backup failed. */
sealed class BackupError : Exception() {
    /**
     * Singletons, so callers can match them with is or ==.
     */
    data object NotABackup : BackupError() {
        override val message: String get() = t("This file isn't a Lorroto backup.")
    }
    data object NewerFormat : BackupError() {
        override val message: String
            get() = t("This backup was made by a newer version of Lorroto. Update the app and try again.")
    }
}
