/*
 * Reads the picked image on the IO dispatcher and runs it through prepareAvatar. On success it
 * becomes the local avatar and the remote URL is cleared.
 */
package com.lorroto.android.ui.social

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAvatar(
    context: Context,
    uri: Uri,
    avatar: MutableState<ByteArray?>,
    avatarUrl: MutableState<String?>,
) {
    val bytes = withContext(Dispatchers.IO) {
        // An exception or a null stream gives null, which leaves both states unchanged.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { prepareAvatar(it) }
        }.getOrNull()
    }
    if (bytes != null) {
        avatar.value = bytes
        avatarUrl.value = null
    }
}
