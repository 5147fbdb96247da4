/*
 * Callback object that, when invoked, asks the navigator to go back.
 */
package com.lorroto.android.ui.social

import com.lorroto.android.ui.Navigator

private class FriendsListBackAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
