/*
 * Provides fixed composable content for the workout sheets: labels for finishing, adding another
 * exercise, saving, keeping going, discarding, cancelling, saving a note, accepting and choosing
 * normal weights or an easier plan, plus title, placeholder and hint texts. Each val is
 * initialised once on the object, so a caller gets the same lambda every time it composes. Lambdas
 * with a RowScope receiver fit row-shaped slots such as button content, while the plain () -> Unit
 * ones fit text slots such as a title or a text field placeholder.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

object `ComposableSingletons$WorkoutSheetsKt` {
    /**
     * titleMedium gives these three labels larger type than the default-style labels further down.
     */
    internal val finishWorkoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.finish_workout),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val addAnotherExerciseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.add_another_exercise),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val saveWorkoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.save_workout),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val keepGoingLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.keep_going))
    }

    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.discard))
    }

    internal val discardThisWorkoutTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.discard_this_workout))
    }

    /**
     * The theme's error colour marks this as the destructive choice, unlike discardLabel, which
     * keeps the default text colour.
     */
    internal val discardWorkoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.discard_workout),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * cancelNoteLabel and cancelDiscardLabel show the same text but are separate instances, so
     * changing one leaves the other as it is.
     */
    internal val cancelNoteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }

    internal val cancelDiscardLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }

    internal val saveNoteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.save))
    }

    internal val notePlaceholderText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.note_placeholder))
    }

    internal val noteShownEveryTimeText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.note_shown_every_time))
    }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.got_it))
    }

    internal val useNormalWeightsLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.use_normal_weights))
    }

    /**
     * The icon has a null description, so screen readers read only the text, and an 8 dp spacer
     * separates the two within the row.
     */
    internal val useEasierPlanLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.SelfImprovement,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource(id = R.string.use_easier_plan))
    }
}
