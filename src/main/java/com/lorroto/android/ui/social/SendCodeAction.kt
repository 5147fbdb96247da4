/*
 * Wraps sendCode as a no-argument callback bound to the sign-in state holders, so the send step
 * can go wherever a plain callback is expected.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SendCodeAction(
    private val social: SocialModel,
    private val email: MutableState<String>,
    private val working: MutableState<Boolean>,
    private val sentTo: MutableState<String>,
    private val codeLength: MutableIntState,
    private val code: MutableState<String>,
    private val step: MutableState<SignInStep>,
) : () -> Unit {
    override fun invoke() {
        sendCode(social, email, working, sentTo, codeLength, code, step)
    }
}
