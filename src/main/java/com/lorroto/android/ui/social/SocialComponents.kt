/*
 * Provides Compose building blocks for social screens: avatars, a reaction control, QR invites, an
 * invite share sheet and avatar photo preparation. Avatar paints initials over a gradient chosen
 * by avatarColor, then lays a decoded or remote photo on top. ReactionBar reads the signed-in
 * profile and the snapshot's reactions from its arguments and reports choices only through
 * onReact, keeping just its menu and sheet flags as local state. reactorNames, reactionSummary and
 * ReactionsSheet all resolve reactors through state.reactors. QrImage paints a QrCode matrix on a
 * Canvas, while shareInvite and prepareAvatar are plain functions outside composition.
 */
package com.lorroto.android.ui.social

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.lorroto.android.AppText
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.social.QrCode
import com.lorroto.core.social.Reaction
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot
import java.io.ByteArrayOutputStream

/**
 * Ten fixed avatar colours; avatarColor indexes into this list by hash modulo its size, so adding
 * or reordering entries changes the colour every existing user gets.
 */
private val palette = listOf(
    Color(0.93f, 0.36f, 0.36f),
    Color(0.96f, 0.58f, 0.20f),
    Color(0.85f, 0.70f, 0.10f),
    Color(0.30f, 0.73f, 0.40f),
    Color(0.13f, 0.68f, 0.68f),
    Color(0.25f, 0.56f, 0.95f),
    Color(0.42f, 0.40f, 0.95f),
    Color(0.70f, 0.38f, 0.92f),
    Color(0.92f, 0.38f, 0.70f),
    Color(0.55f, 0.47f, 0.40f),
)

/** Profile photo when one is set, else a deterministic gradient with the initials. */
@Composable
fun Avatar(user: SocialUser?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on the avatar array, and a Kotlin ByteArray compares by reference, so decoding reruns
    // only when a new array instance arrives. An undecodable payload makes decodeByteArray return
    // null and runCatching absorbs any thrown error, so either way bitmap stays null.
    val bitmap = remember(user?.avatar) { user?.avatar?.let { bytes -> runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull() } }
    val accent = avatarColor(user)
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.7f))))
            .clearAndSetSemantics { }, // decorative
        contentAlignment = Alignment.Center,
    ) {
        // Initials are drawn first and the photo over them, so they stay visible while a remote
        // image loads or if it fails. Font size tracks the circle, for example a 40 dp avatar gets
        // 15.2 sp text.
        Text(
            user?.initials ?: "?",
            color = Color.White,
            fontSize = (size.value * 0.38f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        if (bitmap != null) {
            Image(
                bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No local photo — load the remote one, if there is a URL.
            user?.avatarUrl?.let {
                // Only reached when there is no usable local bitmap; the local photo always wins
                // over the URL.
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/** Deterministic colour from the user id, via an FNV-1a hash. */
fun avatarColor(user: SocialUser?): Color {
    // A null user gets a fixed gray instead of a hashed colour.
    if (user == null) return Color.Gray
    // Strip hyphens; a 32-char id is read as 16 hex bytes, anything else char by char.
    val stable = user.id.replace("-", "")
    // Seeded with the 64-bit FNV-1a offset basis; each step xors in one value and multiplies by
    // the 64-bit FNV prime, wrapping silently on Long overflow.
    var hash = -3750763034362895579L
    // A 32-character id after stripping hyphens is hashed as 16 byte values parsed from hex pairs,
    // so "0a" contributes 10.
    if (stable.length == 32) {
        for (i in 0 until 16) {
            val byteVal = stable.substring(i * 2, i * 2 + 2).toInt(16)
            hash = (hash xor byteVal.toLong()) * 1099511628211L
        }
    } else {
        // This branch walks the raw id, hyphens included, one UTF-16 code unit at a time.
        for (ch in user.id) {
            hash = (hash xor ch.code.toLong()) * 1099511628211L
        }
    }
    // The hash is read as unsigned so the remainder is never negative; an unsigned hash ending in
    // 3 picks the fourth palette colour.
    return palette[(hash.toULong() % palette.size.toULong()).toInt()]
}

/**
 * Composable because the high-five colour follows the theme's primary colour; the other reactions
 * use fixed colours.
 */
@Composable
fun reactionColor(reaction: Reaction): Color = when (reaction) {
    Reaction.HIGH_FIVE -> MaterialTheme.colorScheme.primary
    Reaction.HEART -> Color(0xFFFF3B30)
    Reaction.FIRE -> Color(0xFFFF9500)
    Reaction.MUSCLE -> Color(0xFF0A84FF)
    Reaction.TROPHY -> Color(0xFFFFCC00)
    Reaction.CLAP -> Color(0xFFAF52DE)
}

// ── Reactions ────────────────────────────────────────────────────────────────
@Composable
fun ReactionBar(
    state: SocialState,
    snapshot: WorkoutSnapshot,
    onReact: ((Reaction?) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The user's own reaction is looked up only when a profile is loaded; with no profile, mine is
    // null and the button acts as if the user had not reacted.
    val me = state.profile?.id
    val mine = me?.let { snapshot.reaction(it) }
    // The count shown on the pill is every reactor, not just those reacting with the displayed
    // kind.
    val total = snapshot.reactedBy.size
    var picker by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current

    Row(
        modifier.fillMaxWidth().heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The reaction button itself: tapping toggles the default reaction, holding opens the
        // picker. Every tap fires a haptic. Read-only when onReact is null.
        if (onReact != null) {
            // Wraps onReact so each change from the button or the picker also fires a tick haptic;
            // passing null removes the user's reaction.
            val select: (Reaction?) -> Unit = {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onReact(it)
            }
            Box {
                // Before the user reacts, the pill shows a high five with a neutral Gb.card2()
                // tint; after, it shows their reaction tinted with its colour at 18% alpha.
                val display = mine ?: Reaction.HIGH_FIVE
                val tint = if (mine != null) reactionColor(display).copy(alpha = 0.18f)
                else Gb.card2()
                // A tap sends HIGH_FIVE when the user has no reaction and null when they have one,
                // so it toggles whatever reaction is set; a long press opens the picker instead.
                ReactionPill(
                    display, total, tint,
                    Modifier
                        .clip(CircleShape)
                        .combinedClickable(
                            onClick = { select(if (mine == null) Reaction.HIGH_FIVE else null) },
                            onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); picker = true },
                        )
                        .testTag("react-${snapshot.id}")
                        .semantics(mergeDescendants = true) {
                            role = Role.Button
                            contentDescription = if (mine == null) AppText.string(R.string.react) else AppText.string(R.string.reacted_x, mine.title)
                            stateDescription = mine?.emoji ?: ""
                            // Long press cannot be reached through a screen reader, so opening the
                            // picker is also offered as a custom accessibility action.
                            customActions = listOf(
                                CustomAccessibilityAction(AppText.string(R.string.pick_a_reaction)) { picker = true; true },
                            )
                        },
                )
                // Expansion is driven by the local picker flag, set by long press or the
                // accessibility action and cleared on dismiss or selection.
                DropdownMenu(
                    expanded = picker,
                    onDismissRequest = { picker = false },
                    modifier = Modifier.testTag("reactionPicker"),
                ) {
                    Row(
                        Modifier.padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping the current reaction sends null and clears it, while tapping any
                        // other replaces it; the menu closes before the callback runs.
                        Reaction.entries.forEach { r ->
                            val isMine = r == mine
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(if (isMine) reactionColor(r).copy(alpha = 0.25f) else Color.Transparent)
                                    .clickable(role = Role.Button) { picker = false; select(if (isMine) null else r) }
                                    .testTag("reaction-${r.rawValue}")
                                    .semantics {
                                        contentDescription = r.title
                                        if (isMine) stateDescription = AppText.string(R.string.selected)
                                    },
                                contentAlignment = Alignment.Center,
                            ) { Text(r.emoji, fontSize = 26.sp) }
                        }
                    }
                }
            }
        } else {
            // Read-only mode shows only the first reaction kind with the total and hides it from
            // accessibility; a snapshot with no kinds shows no pill.
            snapshot.reactionKinds.firstOrNull()?.let { ReactionPill(it, total, Color.Transparent, Modifier.clearAndSetSemantics { }) }
        }

        // Who reacted.
        Text(
            if (total > 0) reactorNames(state, snapshot)
            else stringResource(if (onReact == null) R.string.no_reactions_yet else R.string.be_first_to_react),
            Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Stacked reaction icons — tap for the full who-reacted-with-what sheet.
        if (total > 0) {
            // Only rendered when someone reacted; tapping opens the full sheet and the merged
            // description reads the count plus each named user's reaction.
            Row(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClickLabel = stringResource(R.string.show_who_reacted)) { showSheet = true }
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 4.dp)
                    .testTag("reactions-${snapshot.id}")
                    .semantics(mergeDescendants = true) {
                        contentDescription = AppText.plural(R.plurals.x_reactions_x, total, total, reactionSummary(state, snapshot))
                    },
                horizontalArrangement = Arrangement.spacedBy((-5).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At most four distinct kinds are stacked, overlapping by 5 dp through the
                // negative spacing.
                snapshot.reactionKinds.take(4).forEach { r ->
                    Box(
                        Modifier
                            .size(24.dp)
                            .background(Gb.card2(), CircleShape)
                            .border(2.dp, Gb.card(), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text(r.emoji, fontSize = 12.sp) }
                }
            }
        }
    }
    // Drawn outside the Row, since the sheet is modal and its dismiss callback resets the flag.
    if (showSheet) ReactionsSheet(state, snapshot) { showSheet = false }
}

/** Up to two first names, then "+N more" for the rest. */
private fun reactorNames(state: SocialState, snapshot: WorkoutSnapshot): String {
    // Only the first two resolved reactors are named, and the signed-in user is shown as "you"
    // rather than by first name.
    val named = state.reactors(snapshot.reactedBy).first.take(2).map { if (it.id == state.profile?.id) AppText.string(R.string.you) else it.firstName }
    // Counts everyone not named, including reactors that reactors() could not resolve; with five
    // reactors and two named this is 3, giving the "x plus x more" text.
    val more = snapshot.reactedBy.size - named.size
    val base = named.joinToString(AppText.string(R.string.list_separator))
    return when {
        more <= 0 -> base
        // When no reactor resolves to a user, the line falls back to a bare people count.
        named.isEmpty() -> AppText.plural(R.plurals.x_people, more, more)
        else -> AppText.string(R.string.x_plus_x_more, base, more)
    }
}

/**
 * Lists only resolved users; the unnamed remainder from reactors() is dropped, and a user without
 * a recorded reaction is described as a high five.
 */
private fun reactionSummary(state: SocialState, snapshot: WorkoutSnapshot): String {
    val (named) = state.reactors(snapshot.reactedBy)
    return named.joinToString(AppText.string(R.string.list_separator)) { u ->
        val who = if (u.id == state.profile?.id) AppText.string(R.string.you) else u.firstName
        "$who: ${(snapshot.reaction(u.id) ?: Reaction.HIGH_FIVE).title}"
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReactionsSheet(state: SocialState, snapshot: WorkoutSnapshot, onDismiss: () -> Unit) {
    // LazyColumn keys must be unique, so named must not contain the same id twice; others is shown
    // as one extra row only when above zero.
    val (named, others) = state.reactors(snapshot.reactedBy)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(stringResource(R.string.reactions), Modifier.padding(horizontal = 24.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
        LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp)) {
            items(named.size, key = { named[it].id }) { i -> ReactionSheetItem(named, snapshot, state, i) }
            if (others > 0) {
                item {
                    ListItem(headlineContent = {
                        Text(
                            pluralStringResource(R.plurals.x_others, others, others),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    })
                }
            }
        }
    }
}

// ── QR / sharing ─────────────────────────────────────────────────────────────
/** QR rendering via [QrCode]. */
@Composable
fun QrImage(text: String, modifier: Modifier = Modifier) {
    // Returns before drawing anything when encoding throws or yields null; the matrix is
    // recomputed only when the text changes.
    val qr = remember(text) { runCatching { QrCode.encode(text) }.getOrNull() } ?: return
    val qrDescription = stringResource(R.string.qr_invite_description)
    Box(
        modifier
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(12.dp)
            .semantics { contentDescription = qrDescription },
        contentAlignment = Alignment.TopStart,
    ) {
        // Cells are square and sized by the shorter side, so on a non-square canvas the spare
        // space on the longer side stays white at the bottom or right.
        Canvas(Modifier.fillMaxSize()) {
            // Example: a 200 px canvas and a 25-module code give 8 px cells.
            val cell = size.minDimension / qr.size
            for (row in 0 until qr.size) {
                for (col in 0 until qr.size) {
                    // The matrix is indexed column first, then row.
                    if (qr[col, row]) {
                        // Each module is drawn half a pixel larger so neighbours overlap.
                        drawRect(
                            Color.Black, Offset(col * cell, row * cell),
                            Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses a chooser with no title; FLAG_ACTIVITY_NEW_TASK is required when context is not an
 * Activity, or startActivity throws.
 */
fun shareInvite(context: Context, url: String, username: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_share_text, username, url))
    }
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// ── Avatar photos ────────────────────────────────────────────────────────────
/** Centre-crops to a square and re-encodes as a 256×256 JPEG; null when [data] can't be decoded. */
fun prepareAvatar(data: ByteArray): ByteArray? {
    // Any size works: a 400×300 image gives side 300 and crop offsets 50 and 0, keeping the middle
    // square.
    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
    val side = minOf(bitmap.width, bitmap.height)
    val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    // Smaller crops are scaled up to 256×256 as well, with filtering on; the output is always a
    // quality-80 JPEG.
    val scaled = Bitmap.createScaledBitmap(square, 256, 256, true)
    return ByteArrayOutputStream().use { stream ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        stream.toByteArray()
    }
}

// Small red error line with a warning icon.
@Composable
fun ErrorLabel(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has no description, so screen readers announce only the error text.
        Icon(
            Icons.Filled.Warning, contentDescription = null, Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

// Emoji with an optional count on a tinted capsule.
@Composable
private fun ReactionPill(reaction: Reaction, count: Int, tint: Color, modifier: Modifier = Modifier) {
    // The minimum height and width keep the pill a usable touch target even with a single emoji
    // and no count.
    Row(
        modifier.background(tint, CircleShape).heightIn(min = 36.dp).widthIn(min = 44.dp).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
    ) {
        Text(reaction.emoji, fontSize = 17.sp)
        // A zero count is hidden, so an unreacted snapshot shows just the emoji.
        if (count > 0) Text(count.toString(), style = Gb.number(MaterialTheme.typography.labelLarge))
    }
}
