/*
 * Calling this object pops the navigator back one screen.
 */
package com.lorroto.android.ui.home

import com.lorroto.android.ui.Navigator

private class ExerciseDetailRouteScreenBack(private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
