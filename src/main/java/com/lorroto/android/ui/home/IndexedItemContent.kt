/*
 * Renders one block row of the routine editor's lazy list by building the callbacks an
 * EditorBlockCard needs. Each callback object holds the MutableState references passed in, so the
 * card writes to the same draft and flags as the caller.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorroto.android.AppModel
import com.lorroto.core.AppSettings
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock

internal class IndexedItemContent(
    private val items: List<Any?>,
    private val model: AppModel,
    private val settings: AppSettings,
    private val draft: MutableState<Routine?>,
    private val replacing: MutableState<ReplaceTarget?>,
    private val supersetFor: MutableState<String?>,
    private val detail: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast requires every entry in items to be a RoutineBlock; any other entry throws
        // ClassCastException.
        val block = items[index] as RoutineBlock
        val size = draftRoutine(draft).blocks.size
        // Keys include block and index because the handler captures both by value, so it must be
        // rebuilt when either changes.
        val onAction = remember(block, draft, index) { BlockActionHandler(block, replacing, supersetFor, index, draft) }
        val onReplaceTarget = remember { ReplaceTargetSetter(replacing) }
        val onItemAction = remember(draft, block) { RemoveSupersetItem(block, draft) }
        val onDetail = remember { SetDetail(detail) }
        val onEditItem = remember(draft) { EditItemRef(draft) }
        EditorBlockCard(
            model = model,
            settings = settings,
            block = block,
            index = index,
            size = size,
            onAction = onAction,
            onReplaceTarget = onReplaceTarget,
            onItemAction = onItemAction,
            onDetail = onDetail,
            onEditItem = onEditItem,
        )
    }
}
