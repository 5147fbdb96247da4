/*
 * Bundles verify with the focus manager, code, expected length and progress flags into a callback.
 * The state holders are passed live, so each call sees current values.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class VerifyAction(
    private val focusManager: FocusManager,
    private val social: SocialModel,
    private val code: MutableState<String>,
    private val codeLength: MutableIntState,
    private val working: MutableState<Boolean>,
    private val signingIn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        verify(focusManager, social, code, codeLength, working, signingIn)
    }
}
