package com.lorroto.android.ui.workout

import com.lorroto.android.AppModel

/**
 * Wraps model.dismissUpNext() as a () -> Unit bound to this model.
 */
internal class DismissUpNextReference(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.dismissUpNext()
}
