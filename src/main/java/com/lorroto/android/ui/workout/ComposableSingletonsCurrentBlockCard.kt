/*
 * Holds ready-made composable content for the current block card: an add-set label, delete-set
 * text and icon tinted with the theme error colour, a centred tick icon and a "use" label. Each is
 * a val on a singleton object, built once, so every recomposition receives the same lambda
 * instance, and its wording is read from string resources while it composes.
 */
package com.lorroto.android.ui.workout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

object `ComposableSingletons$CurrentBlockCardKt` {
    /**
     * The RowScope receiver lets this fill a row-shaped slot such as a Material3 Button's content,
     * with the 18 dp icon and 6 dp spacer placed before the text on one line.
     */
    internal val addSetLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(id = R.string.add_set))
    }

    internal val deleteSetText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.delete_set),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val deleteSetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The Box centres the tick within whatever size its parent allows, and the null description
     * keeps the icon silent to screen readers.
     */
    internal val setTickIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(imageVector = Icons.Default.Check, contentDescription = null)
        }
    }

    internal val useSuggestionLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.use))
    }
}
