/*
 * Calls sendRequest for the username; this wrapper returns Unit, dropping any result.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialService

internal suspend fun SocialService.sendRequestOk(username: String) {
    sendRequest(username)
}
