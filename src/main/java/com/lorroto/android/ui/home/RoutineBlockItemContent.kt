package com.lorroto.android.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.core.Routine
import com.lorroto.core.RoutineBlock
import com.lorroto.core.StoredData

/** One block of the routine detail list ([blocks] holds it at [index]); tapping an exercise opens its detail. */
@Composable
internal fun RoutineBlockItem(
    model: AppModel,
    data: StoredData,
    nav: Navigator,
    routine: Routine,
    blocks: List<RoutineBlock>,
    index: Int,
    block: RoutineBlock,
) {
    val onOpen = remember(nav, routine) { OpenExerciseDetail(nav, routine) }
    RoutineBlockCard(model, data, block, index, onOpen)
}
