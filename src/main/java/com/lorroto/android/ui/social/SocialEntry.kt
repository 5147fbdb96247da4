/*
 * Compose UI for the social feature: screen wrappers that forward to the social composables, a
 * home card summarizing friends, a nudge banner, a badge-count function and a host that drives the
 * social repository. Every composable here reads the same model.social state flow through
 * lifecycle-aware collection, so they all recompose from one shared state. Actions such as
 * dismissing a nudge or an invite go back through social methods (markActivitySeen, clearInvite)
 * rather than local state. feedBadgeCount composes SocialHost, so wherever the badge is computed
 * the repository is also started and polled.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.lorroto.android.R
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.Tab
import com.lorroto.android.ui.common.ChipStyle
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.InfoChip
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.core.social.SocialActivity

/**
 * Entry points that delegate to the social screens.
 */

@Composable
fun FeedScreen(model: AppModel, nav: Navigator) { FeedTab(model, nav) }

@Composable
fun AccountScreen(model: AppModel, nav: Navigator) { Account(model, nav) }

@Composable
fun FriendsListScreen(model: AppModel, nav: Navigator) { FriendsList(model, nav) }

@Composable
fun FriendProfileScreen(model: AppModel, nav: Navigator, userId: String) { FriendProfile(model, nav, userId) }

/**
 * Home card: friend avatars and counts; tapping opens the Feed tab. Hidden while signed out.
 */
@Composable
fun FriendsHomeCard(model: AppModel, nav: Navigator) {
    val social = model.social
    val state by social.state.collectAsStateWithLifecycle()
    // The early return happens before anything is emitted, so a signed-out user sees neither the
    // header nor the card; state is still collected, so the card appears as soon as profile
    // becomes non-null.
    if (state.profile == null) return

    // The header action and the card tap share this lambda; both select the Feed tab with reset =
    // true.
    val openFeed: () -> Unit = { nav.select(Tab.FEED, reset = true) }

    Column {
        // Latest unseen nudge, if any, dismissible.
        state.pendingNudge?.let { nudge ->
            NudgeBanner(nudge, onDismiss = { social.markActivitySeen() })
        }
        SectionHeader(stringResource(R.string.friends), actionLabel = stringResource(R.string.see_all), onAction = openFeed)
        // Friends with at least one workout this week; this count only feeds the plural summary
        // text below.
        val activeThisWeek = state.friends.count { it.workoutsThisWeek > 0 }
        val incomingRequests = state.requests.incoming.size
        // Nudge entries are left out of this count; a pending nudge shows in the banner above
        // instead.
        val unseenCount = state.unseenActivity.count { it.kind != SocialActivity.Kind.NUDGE }

        GbCard(modifier = Modifier.testTag("friendsCard"), onClick = openFeed) {
            // With no friends, a prompt replaces the avatars; the request and new-activity chips
            // below sit outside this branch, so they can still appear.
            if (state.friends.isEmpty()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        Icons.Default.Group,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(28.dp),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(stringResource(R.string.add_your_gym_friends), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(R.string.add_gym_friends_text),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                // Colors are resolved once here and reused for every avatar in the loop.
                val cardColor = Gb.card()
                val ringColor = MaterialTheme.colorScheme.primary
                val idleRingColor = Gb.card2()
                // The negative spacing overlaps the avatars; each avatar's card-colored fill and
                // ring keep neighbours visually apart.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy((-8).dp),
                ) {
                    // At most six avatars are drawn; the ring is the primary color for friends who
                    // trained this week and the idle color otherwise.
                    state.friends.take(6).forEach { f ->
                        Avatar(
                            user = f.user,
                            size = 40.dp,
                            modifier = Modifier
                                .background(cardColor, CircleShape)
                                .border(2.5.dp, if (f.workoutsThisWeek > 0) ringColor else idleRingColor, CircleShape),
                        )
                    }
                    // Overflow bubble for the rest, e.g. 9 friends gives 6 avatars plus "+3".
                    if (state.friends.size > 6) {
                        Box(
                            modifier = Modifier.size(40.dp).background(idleRingColor, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { Text("+${state.friends.size - 6}", style = MaterialTheme.typography.labelMedium) }
                    }
                    // The weighted spacer pushes the arrow to the end edge of the row.
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(12.dp))
                // The plural form is chosen by the total friend count, while the arguments are
                // active then total, e.g. 2 of 5 friends trained.
                Text(
                    pluralStringResource(R.plurals.x_of_x_friends_trained, state.friends.size, activeThisWeek, state.friends.size),
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            // The spacer and chip row are emitted only when at least one count is positive, so no
            // empty gap is left otherwise.
            if (incomingRequests > 0 || unseenCount > 0) {
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    if (incomingRequests > 0) {
                        InfoChip(
                            pluralStringResource(R.plurals.x_requests, incomingRequests, incomingRequests),
                            icon = Icons.Default.PersonAdd,
                            style = ChipStyle.ACCENT,
                        )
                    }
                    if (unseenCount > 0) {
                        InfoChip(
                            stringResource(R.string.x_new, unseenCount),
                            icon = Icons.Default.Celebration,
                            style = ChipStyle.ACCENT,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NudgeBanner(nudge: SocialActivity, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("nudgeBanner"),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Avatar(user = nudge.from, size = 36.dp)
            Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) { // merge both texts into one node
                Text(stringResource(R.string.x_nudged_you, nudge.from.displayName), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.time_for_a_workout), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The banner holds no state of its own; it disappears only once state.pendingNudge
            // becomes null after the dismiss callback runs.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = "Dismiss")
            }
        }
    }
}

/**
 * Badge count for the Feed-tab dot; also mounts [SocialHost].
 */
@Composable
fun feedBadgeCount(model: AppModel): Int {
    // Mounting the host here is a side effect of reading the badge; calling this function from
    // more than one place mounts more than one host, each with its own effects.
    SocialHost(model)
    val social = model.social
    val state by social.state.collectAsStateWithLifecycle()
    return state.badgeCount
}

/**
 * Invisible host: starts the social repository, polls while resumed, and for a pending
 * invite shows the add-friend dialog when signed in, or a sign-in dialog otherwise.
 */
@Composable
fun SocialHost(model: AppModel) {
    val social = model.social
    val state by social.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    LaunchedEffect(Unit) { social.start() } // Unit key: runs once per entry into composition.
    // Keyed on the profile id, so signing in, signing out or switching accounts cancels the
    // previous effect and starts a new one; while signed out nothing polls, and while signed in
    // poll runs each time the lifecycle reaches RESUMED and is cancelled when it drops below.
    LaunchedEffect(state.profile?.id) {
        if (state.profile != null) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { social.poll() }
        }
    }

    val invite = state.pendingInvite
    // No dialog is shown until the state reports ready, so an invite is not acted on early.
    if (invite != null && state.ready) {
        if (state.profile != null) {
            // The dismiss callback clears the invite, which removes this dialog on the next
            // recomposition.
            AddFriendDialog(model = model, userId = invite) { social.clearInvite() }
        } else {
            // Anonymous invite recipient: prompt sign-in. If they skip, drop the invite.
            SignInDialog(model = model) {
                // This reads social.state.value at dismiss time rather than the captured state, so
                // a sign-in completed inside the dialog keeps the invite, and the next
                // recomposition shows AddFriendDialog through the branch above.
                if (social.state.value.profile == null) social.clearInvite()
            }
        }
    }
}
