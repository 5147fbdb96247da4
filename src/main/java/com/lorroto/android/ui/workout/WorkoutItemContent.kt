/*
 * Renders one block of a workout session as a lazy-list row: the session's current block gets a
 * full editable card, and every other block gets a plan row. Pairing and adding don't act
 * directly. Their lambdas write into the caller's MutableState holders, supersetFor and adding,
 * and whoever owns that state reacts.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.core.SessionBlock
import com.lorroto.core.StoredData
import com.lorroto.core.WorkoutController
import com.lorroto.core.WorkoutSession

// One row of the workout's block list, keyed by its index in [items].
class WorkoutItemContent(
    private val items: List<SessionBlock>,
    private val session: WorkoutSession,
    private val supersetFor: MutableState<String?>,
    private val model: AppModel,
    private val data: StoredData,
    private val actions: ExerciseActions,
    private val adding: MutableState<AddBlockKind?>,
) {
    /**
     * Must run inside a lazy list item scope, since animateItem comes from it; an index outside
     * items throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val block = items[index]
        // Superset pairing is offered only when the block has another block to pair with.
        val pairAction: (() -> Unit)? = if (WorkoutController.supersetChoices(session, block.id).isNotEmpty()) {
            // Keyed on supersetFor and block so the lambda keeps its identity across
            // recompositions until the block changes.
            remember(supersetFor, block) { { supersetFor.value = block.id } }
        } else null
        Box(Modifier.animateItem(), contentAlignment = Alignment.TopStart) {
            if (block.id == session.currentBlockId) {
                // Current exercise: full card plus its edit chips.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Gets the zero-based index, while PlanBlockCard gets index + 1, so index 2
                    // passes 3 there.
                    CurrentBlockCard(
                        model, data, session, index,
                        ExerciseActions(actions.onReplace, actions.onNote, actions.onDetails, pairAction),
                    )
                    // Gets the same pairAction as the card, which is null when no partner exists.
                    EditChips(
                        block,
                        remember(adding) { { adding.value = AddBlockKind.Exercise } },
                        pairAction,
                        remember(model, block) { { removeBlock(model, block.id) } },
                    )
                }
            } else {
                // Upcoming: plan row.
                PlanBlockCard(model, data, session, block, index + 1, pairAction)
            }
        }
    }
}
