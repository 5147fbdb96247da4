package com.lorroto.android.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.lorroto.android.AppModel

/**
 * A disposable result that saves the latest name when the field leaves composition,
 * if it differs from the stored one.
 */
internal class NameFieldDisposable(
    private val model: AppModel,
    private val latest: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null stored name counts as different, so the name is saved even then; an unchanged
        // name is not written again.
        if (latest.value != model.data.value?.settings?.name) {
            model.updateSettings { it.copy(name = latest.value) }
        }
    }
}
