package com.lorroto.android.ui.social

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorroto.android.R
import com.lorroto.android.ui.common.SectionHeader

/**
 * Each slot is one top-level value, created once and shared by every caller. stringResource still
 * runs inside the body, so the text follows the current configuration each time it composes.
 */
internal val `lambda-1`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.friends))
}

internal val `lambda-2`: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
}

internal val `lambda-3`: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = stringResource(R.string.add_friend)
    )
}

internal val `lambda-4`: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.add_friend),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
 * label has to come from text around the icon.
 */
internal val `lambda-5`: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * The RowScope receiver matches content slots that lay their children out in a Row, such as
 * Button. A plain () -> Unit slot cannot take this value.
 */
internal val `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
}

internal val `lambda-7`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.add_friend))
}

internal val `lambda-8`: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.close)
    )
}

internal val `lambda-9`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.done))
}

internal val `lambda-10`: @Composable () -> Unit = @Composable {
    Text(text = "@")
}

/**
 * This is a literal, not a string resource, so it reads the same in every locale.
 */
internal val `lambda-11`: @Composable () -> Unit = @Composable {
    Text("username")
}

internal val `lambda-12`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.find))
}

internal val `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.add))
}

internal val `lambda-14`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.share_invite_link))
}

internal val `lambda-15`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Share, contentDescription = null)
}

// Slot that renders nothing.
internal val `lambda-16`: @Composable () -> Unit = @Composable {
}

internal val `lambda-17`: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
}

internal val `lambda-18`: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.MoreVert,
        contentDescription = stringResource(R.string.more)
    )
}

internal val `lambda-19`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.remove_friend))
}

internal val `lambda-20`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.PersonRemove, contentDescription = null)
}

internal val `lambda-21`: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Flag, contentDescription = null)
}

internal val `lambda-22`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.report))
}

internal val `lambda-23`: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.block),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * The error colour matches the text in `lambda-23`, so the icon and label read alike.
 */
internal val `lambda-24`: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Block,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * The LazyItemScope receiver means this can only be emitted from an item block of a lazy list.
 */
internal val `lambda-25`: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionHeader(stringResource(R.string.workouts))
}

/**
 * The onSurfaceVariant colour and bodyMedium style keep this empty-list message quieter than the
 * `lambda-25` header.
 */
internal val `lambda-26`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = stringResource(R.string.no_shared_workouts),
        modifier = Modifier.padding(horizontal = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val `lambda-27`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.remove_friend))
}

internal val `lambda-28`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
}

internal val `lambda-29`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.block_text))
}

internal val `lambda-30`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.block))
}

internal val `lambda-31`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
}
