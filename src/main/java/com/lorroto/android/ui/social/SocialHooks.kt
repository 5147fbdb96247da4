/*
 * Connects the core workout and settings screens to the social layer held in AppModel. The
 * composable functions collect model.social.state with collectAsStateWithLifecycle, so they
 * recompose when that state changes. They turn it into a share option, a sharing toggle, a sharing
 * row and account rows, and return null or draw nothing when sharing is not possible. The plain
 * functions pass events from those screens (a workout saved or changed, gender changed, an invite
 * opened) on to model.social calls. The object keeps no state of its own and reads everything from
 * the model on each call.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.AccountRoute
import com.lorroto.android.ui.FriendsListRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.settings.rowColors
import com.lorroto.core.CompletedWorkout
import com.lorroto.core.social.SocialUser

/**
 * Hooks the core screens call to add social features. Each reads the social state
 * from the given [AppModel].
 */
object SocialHooks {
    // ---- share on save ------------------------------------------------------
    /** The share toggle for saving a workout, or null when the user can't share. */
    @Composable
    fun shareOption(model: AppModel): ShareOption? {
        val s by model.social.state.collectAsStateWithLifecycle()
        // When there is no profile or the share-workouts setting is off, the toggle is left out by
        // returning null, not shown as disabled.
        if (s.profile == null || !s.shareWorkouts) return null
        val n = s.friends.size
        // With zero friends the subtitle asks the user to add some. Otherwise n is passed twice,
        // once to pick the plural form and once as the format argument, so 4 friends fills the
        // chosen form with 4.
        val subtitle = if (n == 0) stringResource(R.string.add_friends_to_share)
                       else pluralStringResource(R.plurals.x_friends_can_see, n, n)
        // Whenever the toggle is offered, it starts switched on.
        return ShareOption(true, subtitle)
    }

    /**
     * An opted-out save marks only this workout unshared by its id, while an opted-in save
     * re-syncs the whole shared set.
     */
    fun workoutSaved(model: AppModel, workout: CompletedWorkout, share: Boolean) {
        if (!share) model.social.setShared(false, workout.id) else model.social.syncShared()
    }

    // ---- list refresh -------------------------------------------------------
    /** A workout was edited or deleted: re-sync the shared workouts. */
    fun workoutChanged(model: AppModel, workout: CompletedWorkout?, deletedId: String?) {
        model.social.syncShared()
    }

    /** Body gender changed: re-sync it to the social profile. */
    fun bodyGenderChanged(model: AppModel) {
        model.social.syncBodyGender()
    }

    /** Opens the invite for a @username. */
    fun openInvite(model: AppModel, username: String) {
        model.social.openInvite(username)
    }

    // ---- workout sharing ----------------------------------------------------
    /** The current social profile, or null. */
    @Composable
    fun profile(model: AppModel): SocialUser? {
        val s by model.social.state.collectAsStateWithLifecycle()
        return s.profile
    }

    /** Sharing state and toggle for a workout, or null when sharing is unavailable. */
    @Composable
    fun workoutSharing(model: AppModel, workout: CompletedWorkout): WorkoutSharing? {
        val s by model.social.state.collectAsStateWithLifecycle()
        if (!s.canShare) return null
        val shared = s.isShared(workout)
        val label = stringResource(if (shared) R.string.dont_share_with_friends else R.string.share_with_friends)
        // The lambda is remembered with shared, model and workout as keys, so a new closure is
        // built only when one of them changes. It captures the current shared value, so calling it
        // flips the state: with shared = true it calls setShared(false, workout.id).
        val toggle = remember(shared, model, workout) { { model.social.setShared(!shared, workout.id) } }
        return WorkoutSharing(shared, label, toggle)
    }

    /** Whether this workout is shared, plus its reactions. */
    @Composable
    fun SharedWorkoutRow(model: AppModel, workout: CompletedWorkout, modifier: Modifier = Modifier) {
        val s by model.social.state.collectAsStateWithLifecycle()
        // Nothing at all is drawn when sharing is unavailable, so the caller's layout gets no
        // empty space.
        if (!s.canShare) return
        val shared = s.isShared(workout)
        // A workout with no entry in the reactions map gets an empty list, which leads to the
        // no-reactions text below.
        val reactions = s.reactions[workout.id].orEmpty()

        Surface(modifier.fillMaxWidth().testTag("sharedWorkoutRow"),
            shape = RoundedCornerShape(16.dp), color = Gb.card()) {
            // Merging descendants makes the icon, title and subtitle read as one item to
            // accessibility services.
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                .semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null content description because the title text next to it
                // already says whether the workout is shared.
                Icon(if (shared) Icons.Filled.Group else Icons.Filled.VisibilityOff, null,
                    tint = if (shared) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(if (shared) R.string.shared_with_friends else R.string.not_shared),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The subtitle appears only for shared workouts, and SocialFmt.names gets the
                    // limit 3, the same number of avatars drawn at the end of the row.
                    if (shared) Text(
                        if (reactions.isEmpty()) stringResource(R.string.no_reactions_yet)
                        else stringResource(R.string.x_reacted, SocialFmt.names(reactions, 3)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (shared && reactions.isNotEmpty()) {
                    // The ring uses the card colour, so each avatar's border blends into the
                    // background where the avatars overlap.
                    val ring = Gb.card()
                    // The negative -6dp spacing makes the 26dp avatars overlap, and take(3) caps
                    // them, so five reactions draw only the first three.
                    Row(horizontalArrangement = Arrangement.spacedBy((-6).dp), verticalAlignment = Alignment.Top) {
                        reactions.take(3).forEach { f ->
                            Avatar(f, size = 26.dp, modifier = Modifier.border(2.dp, ring, CircleShape))
                        }
                    }
                }
            }
        }
    }

    // ---- settings -----------------------------------------------------------
    /** The profile row and friends shortcut, or a sign-in row when there is no profile. */
    @Composable
    fun SettingsAccountRows(model: AppModel, nav: Navigator) {
        val s by model.social.state.collectAsStateWithLifecycle()
        val profile = s.profile
        val data by model.data.collectAsStateWithLifecycle()
        // A null data snapshot counts as zero workouts, so the plural string still gets a valid
        // count.
        val workouts = data?.workouts?.size ?: 0

        // With a profile there are two rows, the account row and the friends row; without one, a
        // single row is shown that also opens AccountRoute.
        if (profile != null) {
            ListItem(
                headlineContent = { Text(profile.displayName, style = MaterialTheme.typography.titleMedium) },
                supportingContent = { Text("@${profile.username} · ${pluralStringResource(R.plurals.n_workouts, workouts, workouts)}") },
                leadingContent = { Avatar(profile, size = 56.dp) },
                trailingContent = ComposableSingletonsSocialHooks.firstChevron,
                colors = rowColors,
                modifier = Modifier.clickable { nav.open(AccountRoute) }.testTag("accountRow"),
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.friends)) },
                leadingContent = ComposableSingletonsSocialHooks.friendsIcon,
                trailingContent = {
                    val incoming = s.requests.incoming.size
                    if (incoming > 0) Text(stringResource(R.string.x_new, incoming), color = MaterialTheme.colorScheme.primary)
                    else Text(s.friends.size.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                },
                colors = rowColors,
                modifier = Modifier.clickable { nav.open(FriendsListRoute) }
                    .semantics(mergeDescendants = true) {},
            )
        } else {
            ListItem(
                headlineContent = {
                    Text(
                        stringResource(
                            if (s.needsProfile) R.string.finish_your_profile
                            else R.string.sign_in_to_add_friends
                        )
                    )
                },
                leadingContent = { Icon(Icons.Filled.AccountCircle, null) },
                trailingContent = ComposableSingletonsSocialHooks.secondChevron,
                colors = rowColors,
                modifier = Modifier.clickable { nav.open(AccountRoute) }.testTag("signInButton"),
            )
        }
    }
}
