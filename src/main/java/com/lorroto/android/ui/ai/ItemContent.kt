/*
 * Renders one lazy-list row by fetching the block at its index and passing it to RoutineBlockCard
 * with a callback that writes the details holder.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorroto.android.AppModel
import com.lorroto.android.ui.home.RoutineBlockCard
import com.lorroto.core.RoutineBlock
import com.lorroto.core.StoredData

private class ItemContent(val items: List<RoutineBlock>, val model: AppModel, val data: StoredData, val details: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val block = items[index]
        // remember keeps one setter across this row's recompositions.
        val onDetails = remember { DetailsSetter(details) }
        RoutineBlockCard(model, data, block, index, onDetails)
    }
}
