package com.lorroto.android.ui.workout

import com.lorroto.android.AppModel

/**
 * Wraps dismissUpNext(model) as a () -> Unit bound to this model.
 */
internal class DismissUpNextReference(private val model: AppModel) : () -> Unit {
    override fun invoke() = dismissUpNext(model)
}
