/*
 * Back-button callback for the friend profile page; navigation is left entirely to the held
 * navigator.
 */
package com.lorroto.android.ui.social

import com.lorroto.android.ui.Navigator

/** 详情页返回按钮点击回调。 */
private class FriendProfileBack(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
