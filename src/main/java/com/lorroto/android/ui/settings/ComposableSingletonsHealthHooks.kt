/*
 * Groups composable lambdas as properties of one object, so each is created once and the same
 * instance is reused on every use. The title and label take their text from string resources, and
 * the close icon takes its description from them too, when they compose.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

/**
 * Composable lambdas used by the Health Connect hooks UI, created once and shared.
 */
object ComposableSingletonsHealthHooksKt {

    internal val title = @Composable {
        Text(text = stringResource(R.string.lorroto_and_hc))
    }

    /**
     * Unlike a decorative icon, this one has a localized content description, so accessibility
     * services announce it.
     */
    internal val closeIcon = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close),
        )
    }

    /**
     * The RowScope receiver lets it fill a row-scoped slot, such as a button's content.
     */
    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.privacy_policy))
    }
}
