/*
 * Holds reusable composable lambdas, the labels, icons and list items for the friends list and the
 * friend profile screens. Each is a top-level value, so every caller gets the same lambda instance
 * rather than a new one per use. Most labels call stringResource when composed, so they follow the
 * current locale. The receiver type sets where each lambda fits: RowScope ones fit button content
 * slots, LazyItemScope ones fit lazy list items, and plain ones fit slots such as titles and
 * icons. None of them hold or share state, so they can be called in any order.
 */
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

internal val friendsTitleText: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.friends))
}

/**
 * Same icon and description as friendProfileBackIcon, but the two are separate values, so editing
 * one leaves the other screen unchanged.
 */
internal val friendsListBackIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
}

/**
 * Unlike primaryAddFriendIcon, this carries a content description, so accessibility services
 * announce it when it stands without a text label.
 */
internal val addFriendIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = stringResource(R.string.add_friend)
    )
}

internal val primaryAddFriendText: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.add_friend),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A null contentDescription makes accessibility services skip the icon. The primary tint matches
 * primaryAddFriendText.
 */
internal val primaryAddFriendIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * The RowScope receiver means this can only be invoked where a RowScope is in scope, such as a
 * Button's content lambda.
 */
internal val cancelRequestText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
}

internal val addFriendText: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.add_friend))
}

internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.close)
    )
}

internal val doneText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.done))
}

/**
 * Literal text rather than a string resource, so it reads the same in every locale.
 */
internal val atSignText: @Composable () -> Unit = @Composable {
    Text(text = "@")
}

/**
 * Also a literal rather than a string resource, so it is not translated like the other labels.
 */
internal val usernamePlaceholderText: @Composable () -> Unit = @Composable {
    Text("username")
}

internal val findText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.find))
}

internal val addText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.add))
}

internal val shareInviteLinkText: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.share_invite_link))
}

/**
 * The description is null, so only accompanying text, if any, is announced.
 */
internal val shareIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Share, contentDescription = null)
}

// Slot that renders nothing.
internal val emptyContent: @Composable () -> Unit = @Composable {
}

internal val friendProfileBackIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
}

/**
 * Described as "more" so the icon, which has no visible label, is still announced.
 */
internal val moreIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.MoreVert,
        contentDescription = stringResource(R.string.more)
    )
}

internal val removeFriendText: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.remove_friend))
}

internal val removeFriendIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.PersonRemove, contentDescription = null)
}

internal val reportIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Flag, contentDescription = null)
}

internal val reportText: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.report))
}

/**
 * The error colour sets this destructive action apart from the neighbouring menu labels.
 */
internal val blockText: @Composable () -> Unit = @Composable {
    Text(
        text = stringResource(R.string.block),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * The error colour matches the text in blockText, so the icon and label read alike.
 */
internal val blockIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Block,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
 */
internal val workoutsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionHeader(stringResource(R.string.workouts))
}

/**
 * The onSurfaceVariant colour and bodyMedium style keep this empty-list message quieter than the
 * workoutsHeader.
 */
internal val noSharedWorkoutsItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // The padding is horizontal only, so any vertical spacing comes from the surrounding list.
    Text(
        text = stringResource(R.string.no_shared_workouts),
        modifier = Modifier.padding(horizontal = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows the same string as removeFriendText, but the RowScope receiver suits button content slots
 * rather than plain slots.
 */
internal val confirmRemoveFriendText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.remove_friend))
}

internal val cancelText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
}

/**
 * Unlike the button labels around it, this has no RowScope receiver, so it suits plain slots such
 * as a dialog's body text.
 */
internal val blockExplanationText: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.block_text))
}

internal val confirmBlockText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.block))
}

/**
 * Identical in content to cancelText and cancelRequestText. Each is a separate value, so the
 * labels can diverge per dialog.
 */
internal val cancelBlockText: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.cancel))
}
