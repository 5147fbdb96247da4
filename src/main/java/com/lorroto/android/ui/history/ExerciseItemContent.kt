/*
 * Renders one exercise row of a lazy list, looked up by index, as an exercise log card. It reads
 * the weight setting, whether the exercise sits in a superset block, and the muscle held in the
 * shared selection state that muscle pills write. The card's open action runs onDismiss before
 * navigating to the exercise's detail screen.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.AppSettings
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.Muscle
import com.lorroto.core.SessionExercise

class ExerciseItemContent(
    private val items: List<SessionExercise>,
    private val model: AppModel,
    private val settings: AppSettings,
    private val workout: CompletedWorkout,
    private val onDismiss: () -> Unit,
    private val nav: Navigator,
    private val selectedDelegate: MutableState<Muscle?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val exercise = items[i]
        val weight = settings.weight
        // Takes the first block holding an exercise with the same id; an exercise found in no
        // block counts as not a superset.
        val isSuperset =
            workout.blocks
                .firstOrNull { block -> block.exercises.any { candidate -> candidate.id == exercise.id } }
                ?.isSuperset == true
        val muscle = selectedDelegate.value
        // Null when no muscle is selected, so the card gets no primary-match flag rather than
        // false.
        val primary = if (muscle != null) isPrimary(model, exercise, muscle) else null
        // animateItem is only reachable inside the lazy item scope, hence the with block; the test
        // tag is keyed by exerciseId.
        val modifier =
            with(scope) {
                Modifier
                    .padding(horizontal = Gb.screenPadding)
                    .animateItem()
            }.testTag("muscleExercise-${exercise.exerciseId}")
        // Remembered per onDismiss, nav and exercise, so recompositions reuse one handler until
        // one of these changes.
        val function =
            remember(onDismiss, nav, exercise) {
                OpenExerciseAction(onDismiss, nav, exercise)
            }
        ExerciseLogCard(
            model = model,
            exercise = exercise,
            weight = weight,
            isSuperset = isSuperset,
            isPrimaryMatch = primary,
            modifier = modifier,
            onOpenExercise = function,
        )
    }
}
