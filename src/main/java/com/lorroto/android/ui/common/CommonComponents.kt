/*
 * Shared Compose design tokens and small UI building blocks. The Gb object holds fixed spacing,
 * shapes and colours, plus theme-aware colour and number-style helpers. GbCard, SectionHeader,
 * InfoChip, ProBadge and EmptyState build on those helpers. The colour helpers read LocalDarkTheme
 * and MaterialTheme, so they and every composable here must run inside composition. Optional
 * pieces such as actions only appear when both their label and callback are supplied.
 */
package com.lorroto.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorroto.android.LocalDarkTheme
import com.lorroto.android.R

object Gb {
    val screenPadding = 16.dp
    val cardPadding = 16.dp
    val itemSpacing = 10.dp
    val cardShape = RoundedCornerShape(20.dp)
    val smallShape = RoundedCornerShape(12.dp)

    // Warm palette highlights
    val warmup = Color(0xFFF59E0B)
    val heart = Color(0xFFFF375F)

    /**
     * The dark theme reuses warmup directly, while the light theme swaps in a separate fixed
     * colour. InfoChip's WARNING style gets its colour here.
     */
    @Composable fun warmupContent(): Color = if (isDark()) warmup else Color(0xFFB45309)

    /** Primary card surface: surfaceContainer in dark, surfaceContainerLowest in light. */
    @Composable fun card(): Color = if (isDark()) MaterialTheme.colorScheme.surfaceContainer
        else MaterialTheme.colorScheme.surfaceContainerLowest

    /** Raised element inside a card (pills, inputs, subtle contrast). */
    @Composable fun card2(): Color = MaterialTheme.colorScheme.surfaceContainerHigh

    /**
     * Uses the app's LocalDarkTheme value rather than querying the system setting, so card() and
     * warmupContent() follow whatever theme the app provides.
     */
    @Composable private fun isDark() = LocalDarkTheme.current

    /**
     * Bold numeric style for values.
     * tnum keeps digit widths stable.
     */
    @Composable
    fun number(style: TextStyle = MaterialTheme.typography.titleMedium): TextStyle =
        style.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
}

/** The app's card: [Gb.card] fill, [Gb.cardShape], padded column content; clickable with [onClick]. */
@Composable
fun GbCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Colours are resolved once and shared by both branches below, so clickable and plain cards
    // look identical.
    val colors = CardDefaults.cardColors(containerColor = Gb.card())
    // Wraps the caller's content in a full-width column padded by cardPadding, so the padding is
    // the same whichever Card overload is used.
    val inner: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(Gb.cardPadding), content = content)
    }
    // A non-null onClick selects the clickable Card overload; null gives a non-interactive card.
    // fillMaxWidth is appended after the caller's modifier in both cases.
    if (onClick != null) Card(onClick, modifier.fillMaxWidth(), shape = Gb.cardShape, colors = colors, content = inner)
    else Card(modifier.fillMaxWidth(), shape = Gb.cardShape, colors = colors, content = inner)
}

/** A section title with an optional subtitle and an optional text action at the end. */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take the remaining width, which pushes the action button
        // to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The action appears only when both actionLabel and onAction are non-null; if either is
        // missing, nothing is drawn.
        if (actionLabel != null && onAction != null) TextButton(onAction) { Text(actionLabel) }
    }
}

/** A small pill with an optional icon; [color], when given, replaces the style's colour. */
@Composable
fun InfoChip(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    style: ChipStyle = ChipStyle.NEUTRAL,
    color: Color? = null,
) {
    // An explicit color wins over style. For example, color = Red with style = ERROR gives red
    // content and a red fill at 14% alpha.
    val content = color ?: when (style) {
        ChipStyle.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
        ChipStyle.ACCENT -> MaterialTheme.colorScheme.primary
        ChipStyle.WARNING -> Gb.warmupContent()
        ChipStyle.ERROR -> MaterialTheme.colorScheme.error
    }
    // Only the default case (no color, NEUTRAL style) uses the opaque card2 fill. Every other case
    // tints the fill with the content colour at 0.14 alpha, e.g. ACCENT becomes primary at 14%.
    val fill = if (color == null && style == ChipStyle.NEUTRAL) Gb.card2() else content.copy(alpha = 0.14f)
    Surface(modifier, shape = CircleShape, color = fill, contentColor = content) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so only the text is read out as the chip's
            // meaning.
            icon?.let { Icon(it, null, Modifier.size(14.dp)) }
            Text(text, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Marks a Pro feature. */
@Composable
fun ProBadge(modifier: Modifier = Modifier) {
    // The fill is primary at 16% alpha behind primary-coloured text, matching the tinted-chip
    // look.
    Surface(modifier, shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)) {
        Text(
            stringResource(R.string.pro_caps),
            Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A centred icon, title and detail for an empty screen, with an optional action button. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    detail: String? = null,
    modifier: Modifier = Modifier,
    actionTitle: String? = null,
    action: (() -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon's content description is null, so accessibility relies on the title and detail
        // text.
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        detail?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        // As in SectionHeader, the button needs both actionTitle and action; otherwise the empty
        // state shows no button.
        if (actionTitle != null && action != null) Button(action) { Text(actionTitle) }
    }
}
