/*
 * Wraps an AppModel as a no-argument callback that dismisses its message.
 */
package com.lorroto.android.ui

import com.lorroto.android.AppModel

internal class DismissMessageReference(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() { model.dismissMessage() }
}
