/*
 * Wraps the "Search" button click as a function object that holds the focus manager, coroutine
 * scope, model and dialog states the search needs.
 */
package com.lorroto.android.ui.social

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.lorroto.core.social.SocialUser
import kotlinx.coroutines.CoroutineScope

/** “查找”按钮点击回调。 */
private class AddFriendSearchAction(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val searching: MutableState<Boolean>,
    private val social: SocialModel,
    private val username: MutableState<String>,
    private val found: MutableState<SocialUser?>,
) : () -> Unit {
    override fun invoke() {
        // Each click forwards the same captured objects, so repeated clicks act on the same dialog
        // state.
        addFriendDialogSearch(focus, scope, searching, social, username, found)
    }
}
