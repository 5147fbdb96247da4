/*
 * Builds the friends screens: a list of incoming and sent requests and of friends, a dialog that
 * finds a user by username and sends a request, a friend's profile with their shared workouts, and
 * a dialog for choosing a report reason. Each screen reads the social model's state flow with
 * lifecycle-aware collection. Most actions go through social.launch blocks, whose lambdas call the
 * social model's own functions directly, and their results reach the screen only when the state
 * flow emits again. User lookup, sending a request, loading workouts and setting a reaction
 * instead return values, which are written into local MutableState holders through the internal
 * helpers below. FriendProfile keeps its own copy of the friend's workouts, apart from the shared
 * state, and patches it in place when the user reacts.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.FriendProfileRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.EmptyState
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.android.ui.settings.rowColors
import com.lorroto.core.social.FriendWeek
import com.lorroto.core.social.Reaction
import com.lorroto.core.social.ReportReason
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Friend requests (accept, decline, cancel), friends with their week and a nudge, and adding friends. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsList(model: AppModel, nav: Navigator) {
    val social = model.social
    // The delegated value is read again whenever the flow emits, so every section below redraws
    // from the latest requests, friends, invite link and profile.
    val state by social.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Controls the AddFriendDialog at the end of this function; the top bar action and the
    // empty-state row set it, and the dialog's onDismiss clears it.
    var adding by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate so it can be handed to
    // setFriendProfileRefreshing; it is true only while the refresh started by a pull is running.
    val refreshing = remember { mutableStateOf(false) }
    // A Unit key runs this once each time the screen enters composition, not on recomposition, so
    // opening the screen always reloads requests and friends.
    LaunchedEffect(Unit) { social.refresh() }

    Scaffold(topBar = {
        TopAppBar(
            title = friendsTitleText,
            navigationIcon = { IconButton(nav::back, content = friendsListBackIcon) },
            actions = { IconButton({ adding = true }, Modifier.testTag("addFriend"), content = addFriendIcon) },
        )
    }) { pad ->
        PullToRefreshBox(
            refreshing.value,
            { social.launch { setFriendProfileRefreshing(refreshing, true); refresh(); setFriendProfileRefreshing(refreshing, false) } },
            Modifier.padding(pad).fillMaxSize(),
        ) {
            // Sections appear in a fixed order: incoming requests, sent requests, then either the
            // friends list or the empty state with its add and invite rows.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Gb.screenPadding),
                verticalArrangement = Arrangement.spacedBy(Gb.itemSpacing)) {
                // Each request section, header included, is left out entirely when its list is
                // empty.
                if (state.requests.incoming.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.friend_requests)) }
                    // The "in-" and "out-" prefixes keep keys distinct inside one LazyColumn: an
                    // incoming and an outgoing request that both have id 7 become "in-7" and
                    // "out-7" instead of two equal keys.
                    items(state.requests.incoming, key = { "in-" + it.id }) { request ->
                        UserRow(request.from, Modifier.testTag("request-${request.from.username}")) {
                            // respond is called with false to decline and true to accept; the row
                            // leaves the list only once the refreshed state no longer contains the
                            // request.
                            IconButton({ social.launch { respond(request, false) } }) {
                                Icon(Icons.Filled.Close, stringResource(R.string.decline_x, request.from.displayName))
                            }
                            IconButton({ social.launch { respond(request, true) } }, Modifier.testTag("accept-${request.from.username}")) {
                                Icon(Icons.Filled.Check, stringResource(R.string.accept_x, request.from.displayName),
                                    tint = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
                // Each sent request gets a cancel button, which passes the whole request to
                // cancel.
                if (state.requests.outgoing.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.sent_requests)) }
                    items(state.requests.outgoing, key = { "out-" + it.id }) { request ->
                        UserRow(request.to) { TextButton({ social.launch { cancel(request) } }, content = cancelRequestText) }
                    }
                }
                // With no friends the screen offers adding one and, only when the state has an
                // invite URL, sharing it; shareInvite gets a blank username if the profile is not
                // loaded.
                if (state.friends.isEmpty()) {
                    item {
                        EmptyState(Icons.Filled.Group, stringResource(R.string.no_friends_yet), stringResource(R.string.no_friends_yet_text))
                        ListItem(headlineContent = primaryAddFriendText, leadingContent = primaryAddFriendIcon, colors = rowColors,
                            modifier = Modifier.clickable { adding = true })
                        state.inviteUrl?.let { url ->
                            ListItem(headlineContent = shareInviteLinkText, leadingContent = shareIcon, colors = rowColors,
                                modifier = Modifier.clickable { shareInvite(context, url, state.profile?.username.orEmpty()) })
                        }
                    }
                } else {
                    // The friends header appears only in this branch, so it is never shown over an
                    // empty list.
                    item { SectionHeader(stringResource(R.string.friends)) }
                    // Rows are keyed by friend id, and tapping one opens FriendProfileRoute with
                    // that id, which FriendProfile then looks up among state.friends.
                    items(state.friends, key = { it.id }) { friend ->
                        FriendRow(friend, { nav.open(FriendProfileRoute(friend.id)) }) { social.launch { nudge(friend) } }
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold so it overlays the whole screen. Clearing adding
    // removes it from composition, so its remembered fields start empty the next time it opens.
    if (adding) AddFriendDialog(model) { adding = false }
}

/**
 * Shared by request rows and by the search result in AddFriendDialog; the trailing slot is wrapped
 * in a centred Row so several buttons, such as decline and accept, sit side by side.
 */
@Composable
private fun UserRow(user: SocialUser, modifier: Modifier = Modifier, trailing: @Composable () -> Unit) {
    ListItem(
        headlineContent = { Text(user.displayName) },
        supportingContent = { Text("@${user.username}") },
        leadingContent = { Avatar(user, 40.dp) },
        trailingContent = { Row(verticalAlignment = Alignment.CenterVertically) { trailing() } },
        colors = rowColors,
        modifier = modifier,
    )
}

/**
 * A friend row that opens the profile on tap and may offer a nudge.
 */
@Composable
private fun FriendRow(friend: FriendWeek, onOpen: () -> Unit, onNudge: () -> Unit) {
    ListItem(
        headlineContent = { Text(friend.user.displayName) },
        supportingContent = { Text(SocialFmt.lastTrained(friend.lastWorkoutAt)) },
        leadingContent = { Avatar(friend.user, 44.dp) },
        trailingContent = {
            when {
                friend.nudgedToday -> Text(stringResource(R.string.nudged_today), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                friend.canNudge -> FilledTonalButton(onNudge, Modifier.testTag("nudge-${friend.user.username}")) {
                    Text(stringResource(R.string.nudge_x, friend.user.firstName))
                }
            }
        },
        colors = rowColors,
        modifier = Modifier.clickable(onClick = onOpen).testTag("friend-${friend.user.username}"),
    )
}

/** Finds someone by username and sends them a request; [userId] (an invite's username) is looked up at once. */
@Composable
fun AddFriendDialog(model: AppModel, userId: String? = null, onDismiss: () -> Unit) {
    val social = model.social
    val state by social.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember has no keys, so userId only fills the field on first composition; a later change of
    // userId does not reset what was typed.
    val username = remember { mutableStateOf(userId.orEmpty()) }
    val found = remember { mutableStateOf<SocialUser?>(null) }
    val searching = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // One search lambda serves the keyboard's search action, the Find button and the automatic
    // lookup of an invite's username.
    val search = { addFriendDialogSearch(focus, scope, searching, social, username, found) }
    LaunchedEffect(Unit) {
        // Clearing the error first keeps an error left from an earlier social action from
        // appearing in the fresh dialog; a non-null userId then triggers one lookup straight away.
        social.clearError()
        if (userId != null) search()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = addFriendText,
        text = {
            Column(Modifier.testTag("addFriendDialog"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        username.value, { username.value = it; found.value = null; sent.value = false },
                        Modifier.weight(1f).testTag("addFriendUsername"),
                        prefix = atSignText,
                        placeholder = usernamePlaceholderText,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search() }),
                    )
                    // Find is disabled while the field is blank or a lookup is running.
                    TextButton(search, Modifier.testTag("addFriendFind"), enabled = username.value.isNotBlank() && !searching.value,
                        content = findText)
                }
                // Shown only while addFriendDialogSearch has searching set.
                if (searching.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                found.value?.let { user ->
                    UserRow(user) {
                        // sent holds the Boolean that sendRequest returned, so the button turns
                        // into the "sent" label only on true and stays available after false.
                        if (sent.value) Text(stringResource(R.string.sent), color = MaterialTheme.colorScheme.primary)
                        else Button({ scope.launch { setAddFriendDialogSent(sent, social.sendRequest(user.username)) } },
                            Modifier.testTag("addFriendSend"), content = addText)
                    }
                }
                // The state's error is hidden during a lookup so that the previous error is not
                // shown under a new search that is still running.
                if (!searching.value) state.lastError?.let { ErrorLabel(it) }
                // The invite share option is offered only when the state carries an invite URL.
                state.inviteUrl?.let { url ->
                    Text(stringResource(R.string.or_invite_them), style = MaterialTheme.typography.labelLarge)
                    TextButton({ shareInvite(context, url, state.profile?.username.orEmpty()) }) {
                        shareIcon()
                        Spacer(Modifier.width(8.dp))
                        shareInviteLinkText()
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss, content = doneText) },
    )
}

/** Looks [username] up; [found] is the user, or null with the error in the state. */
internal fun addFriendDialogSearch(
    focus: FocusManager,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    social: SocialModel,
    username: MutableState<String>,
    found: MutableState<SocialUser?>,
) {
    // Clearing focus closes the keyboard before the result row appears.
    focus.clearFocus()
    // The launch runs in the dialog's remembered scope; the result of social.user, including null,
    // replaces any earlier found user.
    scope.launch {
        searching.value = true
        found.value = social.user(username.value)
        searching.value = false
    }
}

/**
 * Stores sendRequest's result for the Add button's row.
 */
internal fun setAddFriendDialogSent(sent: MutableState<Boolean>, value: Boolean) {
    sent.value = value
}

/**
 * A non-null opened value makes FriendProfile show SnapshotDetail for that workout.
 */
internal fun setFriendProfileOpened(opened: MutableState<WorkoutSnapshot?>, workout: WorkoutSnapshot) {
    opened.value = workout
}

/**
 * Used by the pull-to-refresh of both FriendsList and FriendProfile around their reload calls.
 */
internal fun setFriendProfileRefreshing(refreshing: MutableState<Boolean>, value: Boolean) {
    refreshing.value = value
}

/** Loads [user]'s shared workouts; a failed load keeps the ones shown. */
internal suspend fun friendProfileLoad(
    social: SocialModel,
    workouts: MutableState<List<WorkoutSnapshot>>,
    loaded: MutableState<Boolean>,
    user: SocialUser,
) {
    // A null result leaves the current list as it is, while loaded is set either way, so a failed
    // first load with an empty list still shows the "no shared workouts" item.
    social.workouts(user)?.let { workouts.value = it }
    loaded.value = true
}

/** Reacts to a friend's workout in the profile list at once, and puts the old reaction back if the server refuses. */
internal fun friendProfileReact(
    social: SocialModel,
    state: State<SocialState>,
    workouts: MutableState<List<WorkoutSnapshot>>,
    workout: WorkoutSnapshot,
    r: Reaction?,
) {
    // Without a loaded profile there is no user id to react as, so nothing changes and no request
    // is sent.
    val me = state.value.profile?.id ?: return
    // put swaps in the snapshot whose id matches and keeps every other entry and the order
    // unchanged.
    val put = { snapshot: WorkoutSnapshot -> workouts.value = workouts.value.map { if (it.id == snapshot.id) snapshot else it } }
    // The new reaction is shown at once, before the server answers.
    put(workout.withReaction(r, me))
    // If setReaction returns false, the workout as it was before this call is put back.
    social.launch { if (!setReaction(r, workout.id)) put(workout) }
}

internal class FriendProfileOpenAction(
    private val snapshot: WorkoutSnapshot,
    private val opened: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        opened.value = true
    }
}

/**
 * Passed to SnapshotCard and SnapshotDetail as the reaction callback, bound to one workout;
 * invoking it forwards to friendProfileReact.
 */
internal class FriendProfileSendAction(
    private val snapshot: WorkoutSnapshot,
    private val social: SocialModel,
    private val stateDelegate: State<SocialState>,
    private val workoutsDelegate: MutableState<*>,
) : (Reaction?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(r: Reaction?) {
        // workoutsDelegate must actually hold a List<WorkoutSnapshot>, as the cast here assumes it
        // does.
        friendProfileReact(social, stateDelegate, workoutsDelegate as MutableState<List<WorkoutSnapshot>>, snapshot, r)
    }
}

/** A friend: their week, shared workouts (open, react), and remove, report or block. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendProfile(model: AppModel, nav: Navigator, userId: String) {
    val social = model.social
    // The State object itself is kept, not only its value, so FriendProfileSendAction reads the
    // profile current when a reaction is made rather than the one from this composition.
    val stateDelegate = social.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    // friend is null whenever userId is not in the current friends list, which shows the "not a
    // friend" state and hides the menu and all dialogs.
    val friend = state.friends.firstOrNull { it.id == userId }
    val scope = rememberCoroutineScope()
    // The workouts live only in this screen's remembered state and are lost when it leaves
    // composition.
    val workouts = remember { mutableStateOf<List<WorkoutSnapshot>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val opened = remember { mutableStateOf<WorkoutSnapshot?>(null) }
    var menu by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // Keyed on the friend's user, so the workouts reload when that user object changes; with no
    // friend nothing loads and loaded stays false.
    LaunchedEffect(friend?.user) { friend?.let { friendProfileLoad(social, workouts, loaded, it.user) } }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(friend?.user?.displayName.orEmpty()) },
            navigationIcon = { IconButton(nav::back, content = friendProfileBackIcon) },
            actions = {
                if (friend != null) Box {
                    // The menu exists only when friend is non-null; each item closes the menu and
                    // then sets its own dialog flag.
                    IconButton({ menu = true }, Modifier.testTag("friendMenu"), content = moreIcon)
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem(removeFriendText, { menu = false; confirmRemove = true }, leadingIcon = removeFriendIcon)
                        DropdownMenuItem(reportText, { menu = false; reporting = true }, Modifier.testTag("friendReport"), leadingIcon = reportIcon)
                        DropdownMenuItem(blockText, { menu = false; confirmBlock = true }, Modifier.testTag("friendBlock"), leadingIcon = blockIcon)
                    }
                }
            },
        )
    }) { pad ->
        if (friend == null) {
            EmptyState(Icons.Filled.Group, stringResource(R.string.not_a_friend), modifier = Modifier.padding(pad))
            // Returning from the Scaffold content skips the list, so friend can be used as
            // non-null below.
            return@Scaffold
        }
        // Unlike FriendsList, this refresh runs in the screen's remembered scope and reloads only
        // this friend's workouts.
        PullToRefreshBox(
            refreshing.value,
            { scope.launch { setFriendProfileRefreshing(refreshing, true); friendProfileLoad(social, workouts, loaded, friend.user); setFriendProfileRefreshing(refreshing, false) } },
            Modifier.padding(pad).fillMaxSize(),
        ) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Gb.screenPadding),
                verticalArrangement = Arrangement.spacedBy(Gb.itemSpacing)) {
                item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Avatar(friend.user, 88.dp)
                        Text(friend.user.displayName, style = MaterialTheme.typography.headlineSmall)
                        Text("@${friend.user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(SocialFmt.lastTrained(friend.lastWorkoutAt), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The header is always shown; the empty item appears only after a load has
                // finished, so it does not show before the first load completes.
                item(content = workoutsHeader)
                if (loaded.value && workouts.value.isEmpty()) item(content = noSharedWorkoutsItem)
                // Each card gets a send action bound to its own workout, and tapping a card
                // records it in opened.
                items(workouts.value, key = { it.id }) { workout ->
                    SnapshotCard(model, state, workout, friend.user, { setFriendProfileOpened(opened, workout) },
                        FriendProfileSendAction(workout, social, stateDelegate, workouts))
                }
            }
        }
    }

    // Empty when there is no friend; each dialog below also checks friend.
    val name = friend?.user?.displayName.orEmpty()
    opened.value?.let { shown ->
        val live = workouts.value.firstOrNull { it.id == shown.id } ?: shown
        // Dismissing the detail clears opened, which removes it from composition.
        friend?.let { SnapshotDetail(model, live, it.user, FriendProfileSendAction(live, social, stateDelegate, workouts)) { opened.value = null } }
    }
    if (confirmRemove && friend != null) AlertDialog(
        onDismissRequest = { confirmRemove = false },
        title = { Text(stringResource(R.string.remove_x_question, name)) },
        confirmButton = { TextButton({ confirmRemove = false; social.launch { removeFriend(friend.user) }; nav.back() }, content = confirmRemoveFriendText) },
        dismissButton = { TextButton({ confirmRemove = false }, content = cancelText) },
    )
    if (confirmBlock && friend != null) AlertDialog(
        onDismissRequest = { confirmBlock = false },
        title = { Text(stringResource(R.string.block_x_question, name)) },
        text = blockExplanationText,
        confirmButton = {
            TextButton({ confirmBlock = false; social.launch { block(friend.user) }; nav.back() }, Modifier.testTag("confirmBlock"),
                content = confirmBlockText)
        },
        dismissButton = { TextButton({ confirmBlock = false }, content = cancelBlockText) },
    )
    // The dialog's title is built from the friend's name; the chosen reason is sent with report on
    // the social model.
    if (reporting && friend != null) ReportDialog(stringResource(R.string.report_x, name), { reporting = false }) { reason ->
        social.launch { report(friend.user, null, reason) }
    }
}

/** Picks a report reason. */
@Composable
internal fun ReportDialog(title: String, onDismiss: () -> Unit, onReport: (ReportReason) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(stringResource(R.string.reports_reviewed), style = MaterialTheme.typography.bodySmall)
                // One button per ReportReason entry in declaration order, tagged with its
                // rawValue; onDismiss runs before onReport, so the caller's flag is cleared first.
                ReportReason.entries.forEach { reason ->
                    TextButton({ onDismiss(); onReport(reason) }, Modifier.testTag("report-${reason.rawValue}")) { Text(reason.title) }
                }
            }
        },
        confirmButton = { TextButton(onDismiss, content = cancelText) },
    )
}
