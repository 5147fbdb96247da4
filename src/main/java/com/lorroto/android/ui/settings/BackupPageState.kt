/*
 * Holds Compose-observable backup state: load clears earlier restore results, decodes the text on
 * the default dispatcher within the view model's scope, then either stores the result in pending
 * or sets restoreError.
 */
package com.lorroto.android.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorroto.android.AppText
import com.lorroto.android.R
import com.lorroto.core.BackupError
import com.lorroto.core.LorrotoBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Restore/export state for the Backup page; decoding runs off the main thread. */
class BackupPageState : ViewModel() {
    var pending by mutableStateOf<LorrotoBackup?>(null)
    var restoreError by mutableStateOf<String?>(null)
    var restored by mutableStateOf<String?>(null)
    var exportError by mutableStateOf<String?>(null)
    var saved by mutableStateOf<String?>(null)

    fun load(text: String) {
        // Cleared before decoding starts so an earlier attempt's message doesn't show alongside
        // the new one.
        restoreError = null
        restored = null
        viewModelScope.launch {
            try {
                val backup = withContext(Dispatchers.Default) { LorrotoBackup.decode(text) }
                pending = backup   // only once decoded, no partial replacement
            } catch (error: BackupError) {
                // On either failure, pending keeps any earlier decoded backup.
                restoreError = error.message
            } catch (error: Exception) {
                // Non-backup exceptions without a message fall back to the localized not-a-backup
                // text.
                restoreError = error.message ?: AppText.string(R.string.not_a_backup)
            }
        }
    }
}
