/*
 * Defines top-level composable lambdas that are allocated once, when the file's class initializes,
 * so screens can pass the same instances every time. Each lambda reads its string resource and
 * theme values only when it is invoked during composition, so it follows the current locale and
 * color scheme.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

/**
 * Composable lambdas used by [HealthConnectScreen], created once and shared.
 */

internal val healthConnectTitle = @Composable {
    Text(
        text = stringResource(R.string.health_connect),
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val healthConnectIntro = @Composable {
    Text(text = stringResource(R.string.hc_intro))
}

internal val healthConnectIcon = @Composable {
    // A null content description marks the icon as decorative, so accessibility services skip it.
    Icon(
        imageVector = Icons.Outlined.HealthAndSafety,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * The RowScope receiver lets this lambda go straight into a row-scoped slot, such as a Material 3
 * button's content.
 */
internal val getHealthConnectLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.get_hc))
}

internal val manageAccessLabel = @Composable {
    Text(text = stringResource(R.string.manage_access))
}

internal val openInNewIcon = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The ColumnScope receiver lets it fill a column slot; the workouts paragraph is emitted before
 * the calories paragraph.
 */
internal val dataUseParagraphs: @Composable ColumnScope.() -> Unit = {
    Paragraph(stringResource(R.string.hc_workouts_text))
    Paragraph(stringResource(R.string.hc_calories_text))
}

/**
 * The privacy text is always emitted before the manage-access text.
 */
internal val privacyParagraphs: @Composable ColumnScope.() -> Unit = {
    Paragraph(stringResource(R.string.hc_privacy_text))
    Paragraph(stringResource(R.string.hc_manage_text))
}
