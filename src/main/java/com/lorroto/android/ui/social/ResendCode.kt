/*
 * Sets the working flag around the request, then applies the reply's recipient and code length.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Re-issue the email code. */
internal suspend fun resendCode(
    model: SocialModel,
    working: MutableState<Boolean>,
    sentTo: MutableState<String>,
    codeLength: MutableIntState,
) {
    working.value = true
    model.resendEmailCode()?.let {
        sentTo.value = it.sentTo
        // The length is never below 4, so a reported 2 becomes 4.
        codeLength.intValue = maxOf(it.codeLength, 4)
    }
    working.value = false
}
