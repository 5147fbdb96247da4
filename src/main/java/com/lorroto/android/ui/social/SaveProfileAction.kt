/*
 * Wraps saveProfile as a no-argument callback that holds the form's validity, normalized name,
 * Compose state holders and models.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState

import com.lorroto.android.AppModel

internal class SaveProfileAction(
    private val valid: Boolean,
    private val social: SocialModel,
    private val available: MutableState<Boolean?>,
    private val saving: MutableState<Boolean>,
    private val normalized: String,
    private val onDone: () -> Unit,
    private val displayName: MutableState<String>,
    private val avatar: MutableState<ByteArray?>,
    private val avatarUrl: MutableState<String?>,
    private val model: AppModel,
) : () -> Unit {
    /**
     * valid and normalized are fixed when this object is built, so an instance kept too long saves
     * stale values.
     */
    override fun invoke() {
        saveProfile(valid, social, available, saving, normalized, onDone, displayName, avatar, avatarUrl, model)
    }
}
