/*
 * Turns a block menu choice into an effect: REPLACE and SUPERSET only set state for other UI to
 * read, while UP, DOWN, SPLIT and REMOVE wrap the captured index in a Routine transform handed to
 * editDraft.
 */
package com.lorroto.android.ui.home

import androidx.compose.runtime.MutableState

import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock

/** Handles a [BlockAction] chosen for one editor block. */
internal class BlockActionHandler(
    private val block: RoutineBlock,
    private val replacing: MutableState<ReplaceTarget?>,
    private val supersetFor: MutableState<String?>,
    private val index: Int,
    private val draft: MutableState<Routine?>,
) : (BlockAction) -> Unit {
    override fun invoke(action: BlockAction) {
        when (action) {
            // A block with no exercises makes REPLACE do nothing; otherwise only its first
            // exercise becomes the replacement target.
            BlockAction.REPLACE -> block.exercises.firstOrNull()?.let {
                replacing.value = ReplaceTarget(it.id, it.exerciseId)
            }
            BlockAction.SUPERSET -> supersetFor.value = block.id
            BlockAction.UP -> editDraft(draft, MoveBlockUp(index))
            BlockAction.DOWN -> editDraft(draft, MoveBlockDown(index))
            BlockAction.SPLIT -> editDraft(draft, SplitBlock(index))
            BlockAction.REMOVE -> editDraft(draft, RemoveBlock(index))
        }
    }
}
