package com.lorroto.android.ui.settings

/**
 * Test hooks for the settings file paths: a scripted import text and
 * an in-memory capture of saves.
 */
object SettingsFileTestHooks {
    /** Scripted import text, or null. */
    @Volatile
    var openText: String? = null

    /** Whether saves are captured in memory. */
    @Volatile
    var captureSaves: Boolean = false

    /** The last captured save. */
    @Volatile
    var saved: Pair<String, String>? = null

    /** Clears every hook. */
    fun reset() {
        // The fields are volatile so writes on one thread are seen on others; this restores every
        // default.
        openText = null
        captureSaves = false
        saved = null
    }
}
