/*
 * Writes the captured block's id into the shared String state when invoked, replacing any earlier
 * id.
 */
package com.lorroto.android.ui.workout

import androidx.compose.runtime.MutableState
import com.lorroto.core.SessionBlock

class SupersetPickAction(
    private val block: SessionBlock,
    private val supersetFor: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        supersetFor.value = block.id
    }
}
