/*
 * Adapts the navigator's back call into a plain no-argument callback.
 */
package com.lorroto.android.ui.history

import com.lorroto.android.ui.Navigator

internal class NavigatorBack(
    private val receiver: Navigator,
) : () -> Unit {
    override fun invoke() {
        receiver.back()
    }
}
