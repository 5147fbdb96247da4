/*
 * Holds fixed composable lambdas for the sign-in, profile, account, sharing, sign-out,
 * delete-account and blocked-list screens, each drawing one piece of text, one icon or a small
 * layout. They are vals in an object, so each lambda is built once, and a caller passing one as a
 * slot argument hands over the same instance on every recomposition. The receiver type decides
 * where each one fits: RowScope lambdas suit slots typed as Row content, LazyItemScope lambdas go
 * inside lazy list item calls, and plain ones fit any unscoped slot. Text is looked up with
 * stringResource during composition, so it follows the current locale and configuration.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.ui.settings.GroupHeader

internal object AccountScreensSingletons {
    val signInText: @Composable () -> Unit = {
        Text(stringResource(R.string.sign_in))
    }

    val emailLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.email))
    }

    val emailHintText: @Composable () -> Unit = {
        Text(stringResource(R.string.email_hint))
    }

    /**
     * The body never uses its RowScope receiver; the receiver only makes the lambda match slot
     * parameters typed RowScope.() -> Unit.
     */
    val resendCodeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resend_code))
    }

    val changeEmailText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_email))
    }

    /**
     * Stacks a spinner above a titleMedium label, centred across the column's width. The 28dp
     * padding on every side adds 56dp to each axis, and spacedBy puts a single 14dp gap between
     * the two children.
     */
    val signingInColumn: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.signing_in),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }

    val removePhotoText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.remove_photo),
            style = MaterialTheme.typography.labelMedium,
        )
    }

    val usernameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.username))
    }

    /**
     * This is a literal rather than a string resource, so it reads the same in every locale.
     */
    val atSymbolText: @Composable () -> Unit = {
        Text("@")
    }

    val nameOptionalLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.name_optional))
    }

    val genderLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.gender))
    }

    val birthDateLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.birth_date))
    }

    val addText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add))
    }

    /**
     * This icon has a content description, so screen readers announce it as the clear-birth-date
     * action.
     */
    val clearBirthDateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.clear_birth_date),
        )
    }

    val okText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    /**
     * This draws the same cancel string as cancelButtonText and cancelOptionText; the three differ
     * only in name.
     */
    val cancelDialogText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val accountText: @Composable () -> Unit = {
        Text(stringResource(R.string.account))
    }

    /**
     * The description is null, so accessibility services skip the arrow. The auto-mirrored vector
     * flips in right-to-left layouts.
     */
    val keyboardArrowRightIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }

    /**
     * LazyItemScope receivers restrict the next few lambdas to use inside a lazy list's item
     * content.
     */
    val sharingGroupHeader: @Composable LazyItemScope.() -> Unit = {
        GroupHeader(title = stringResource(R.string.sharing))
    }

    val sharingFooter: @Composable LazyItemScope.() -> Unit = {
        Footer(stringResource(R.string.sharing_footer))
    }

    val privacyGroupHeader: @Composable LazyItemScope.() -> Unit = {
        GroupHeader(title = stringResource(R.string.privacy))
    }

    /**
     * This adds an 8dp vertical gap between lazy list items.
     */
    val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * The colour is read from the theme's colour scheme at composition, so it follows light and
     * dark schemes. The delete label below uses the error colour instead of primary.
     */
    val signOutPrimaryText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sign_out), color = MaterialTheme.colorScheme.primary)
    }

    val deleteAccountErrorText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.delete_account), color = MaterialTheme.colorScheme.error)
    }

    val deleteAccountFooter: @Composable LazyItemScope.() -> Unit = {
        Footer(stringResource(R.string.delete_account_footer))
    }

    val signOutQuestionText: @Composable () -> Unit = {
        Text(stringResource(R.string.sign_out_question))
    }

    val signOutText: @Composable () -> Unit = {
        Text(stringResource(R.string.sign_out_text))
    }

    val signOutButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.sign_out))
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val deleteAccountQuestionText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account_question))
    }

    val deleteAccountText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_account_text))
    }

    val deleteAccountButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_account))
    }

    val cancelOptionText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val inviteFriendsText: @Composable () -> Unit = {
        Text(stringResource(R.string.invite_friends))
    }

    /**
     * The 18dp icon is followed by an 8dp spacer, so the label starts 26dp after the icon's
     * leading edge.
     */
    val shareInviteLinkButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.share_invite_link_short))
    }

    val blockedLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.blocked))
    }

    /**
     * The 8dp padding surrounds the text, and onSurfaceVariant draws it in a lower-emphasis colour
     * than the default content colour.
     */
    val noOneBlockedText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.no_one_blocked),
            modifier = Modifier.padding(8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val unblockText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unblock))
    }
}
