/*
 * Moves backup text between content URIs and strings as UTF-8, doing the blocking stream work on
 * the IO dispatcher.
 */
package com.lorroto.android.ui.settings

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Backup file reads and writes on the IO dispatcher. */
object SettingsFiles {
    suspend fun read(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        // A null stream throws IllegalStateException, whose message importPick shows on the page.
        val stream = context.contentResolver.openInputStream(uri)
            ?: error("The file couldn't be opened.")
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use(BufferedReader::readText)
    }

    suspend fun write(context: Context, uri: Uri, text: String) {
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates the target, so a shorter save leaves no stale bytes behind.
            context.contentResolver.openOutputStream(uri, "wt")?.use {
                it.write(text.toByteArray(Charsets.UTF_8))
            } ?: error("The file couldn't be saved.")
        }
    }
}
