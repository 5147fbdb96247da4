/*
 * Click handler that collapses one block: it writes the captured open-id list, minus the first
 * occurrence of this block's id, into the shared expanded state.
 */
package com.lorroto.android.ui.history

import androidx.compose.runtime.MutableState
import com.lorroto.core.SessionBlock

internal class CollapseBlockAction(
    private val openIds: List<String>,
    private val block: SessionBlock,
    private val expandedDelegate: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        expandedDelegate.value = openIds - block.id
    }
}
