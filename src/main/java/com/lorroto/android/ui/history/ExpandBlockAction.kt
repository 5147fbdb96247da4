/*
 * Click handler that expands a block by writing the captured open-id list plus this block's id
 * into shared state.
 */
package com.lorroto.android.ui.history

import androidx.compose.runtime.MutableState
import com.lorroto.core.SessionBlock

internal class ExpandBlockAction(
    private val openIds: List<String>,
    private val block: SessionBlock,
    private val expandedDelegate: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        expandedDelegate.value = openIds + block.id
    }
}
