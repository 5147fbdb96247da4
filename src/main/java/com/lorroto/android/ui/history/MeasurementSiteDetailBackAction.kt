/*
 * Wraps navigator.back() as a reusable no-argument callback for back navigation.
 */
package com.lorroto.android.ui.history

import com.lorroto.android.ui.Navigator

private class MeasurementSiteDetailBackAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
