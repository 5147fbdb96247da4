/*
 * Renders one session block per lazy-list slot, choosing its card by whether the block's id is in
 * the open list. Toggling writes a new id list into the shared expanded state.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.core.AppSettings
import com.lorroto.core.SessionBlock

internal class WorkoutDetailItem(
    private val items: List<SessionBlock>,
    private val open: List<String>,
    private val model: AppModel,
    private val navigator: Navigator,
    private val settings: AppSettings,
    private val expanded: MutableState<List<String>>,
) {
    // Renders one block: the logged card when the block is open, otherwise the plain block card.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the list access throws.
        val block = items[index]
        if (open.contains(block.id)) {
            // Keyed on expanded, open and block, so the lambda rebuilds whenever the open list
            // changes. Removing the id always starts from the current list.
            val onToggle = remember(expanded, open, block) {
                { expanded.value = open - block.id }
            }
            // The card receives a 1-based position, so index 0 shows as block 1.
            LoggedBlockCard(model, navigator, block, index + 1, settings.weight, onToggle)
        } else {
            // Appends this block's id to the open list, which opens the block on the next
            // recomposition.
            val onToggle = remember(expanded, open, block) {
                { expanded.value = open + block.id }
            }
            WorkoutBlockCard(model, block, index + 1, settings.weight, onToggle)
        }
    }
}
