/*
 * On each invocation, asks the model to split the superset identified by the captured block's id.
 */
package com.lorroto.android.ui.workout

import com.lorroto.android.AppModel
import com.lorroto.core.SessionBlock

class SplitSupersetAction(
    private val model: AppModel,
    private val block: SessionBlock
) : () -> Unit {
    override fun invoke() {
        model.splitSuperset(block.id)
    }
}
