/*
 * Supplies each row of a lazy list that previews plan blocks; the row is chosen by index alone,
 * and the item scope goes unused.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorroto.android.AppModel
import com.lorroto.android.ui.home.RoutineBlockCard
import com.lorroto.core.RoutineBlock
import com.lorroto.core.StoredData

/** Renders one block of the previewed plan with the routine block card. */
internal class PlanPreviewItemContent(
    private val items: List<RoutineBlock>,
    private val model: AppModel,
    private val data: StoredData,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val block = items[i]
        // The card hands back the whole block, but onOpen receives only that block's exercise id.
        RoutineBlockCard(model, data, block, i, onOpen = { b -> onOpen(b.exerciseId) })
    }
}
