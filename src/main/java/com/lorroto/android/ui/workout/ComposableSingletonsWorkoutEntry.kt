/*
 * Gathers fixed composable pieces for the workout entry screen: a centred plan hint for a lazy
 * list item, labels for the finish, done and choose-exercises actions, text and icon pairs for the
 * superset and switch actions, and icons that carry their own content description. Each is a val
 * created once on the object, so the same lambda instance reaches the UI on every recomposition.
 * All wording is read from string resources while composing, so it follows the current locale.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

object `ComposableSingletons$WorkoutEntryKt` {
    /**
     * The LazyItemScope receiver means this can only go where a lazy list item's content is
     * expected; full width combined with centred alignment keeps the hint in the middle, with 8 dp
     * padding at each side.
     */
    internal val planHintText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.plan_hint),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

    internal val minimiseWorkoutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = stringResource(id = R.string.minimise_workout),
        )
    }

    internal val finishLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.finish))
    }

    /**
     * SemiBold weight sets this label apart from the plain finish label above it.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.done),
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val chooseExercisesLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(id = R.string.choose_exercises),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Text and icon come as separate lambdas so that each can fill its own slot; the icons in
     * these pairs have null descriptions, so screen readers read only the text.
     */
    internal val addToSupersetText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.add_to_superset))
    }

    internal val addToSupersetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null,
        )
    }

    internal val splitSupersetText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.split_superset))
    }

    internal val splitSupersetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.LinkOff,
            contentDescription = null,
        )
    }

    internal val switchToItText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.switch_to_it))
    }

    /**
     * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
     */
    internal val switchToItIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }

    /**
     * Unlike the superset and switch icons, this one gives a content description, so screen
     * readers can announce it on its own.
     */
    internal val completeSetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = stringResource(id = R.string.complete_set),
        )
    }
}
