/*
 * Reads the picked file and passes its text to state.load; any exception from either step instead
 * sets state.error.
 */
package com.lorroto.android.ui.settings

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import com.lorroto.android.AppModel
import com.lorroto.android.R

/** Reads the picked backup and hands the text to the page. */
internal suspend fun importPick(
    state: ImportPageState,
    model: AppModel,
    context: Context,
    uri: Uri,
    res: Resources,
) {
    try {
        val text = SettingsFiles.read(context.applicationContext, uri)
        state.load(model, text)
    } catch (e: Exception) {
        // Exceptions without a message fall back to the localized open-failure string.
        state.error = e.message ?: res.getString(R.string.file_couldnt_be_opened)
    }
}
