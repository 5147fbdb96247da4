// The settings kit: page, groups and rows shared by the settings, account and AI screens; it
// lives in ui.settings, where its callers import it from.
package com.lorroto.android.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.AppSettings

/** List-row colours inside a settings group: the group's surface shows through. */
val rowColors: ListItemColors
    /**
     * The getter is composable because ListItemDefaults.colors is, so it is evaluated on each read
     * inside composition rather than stored.
     */
    @Composable get() = ListItemDefaults.colors(containerColor = Color.Transparent)

/** Changes the settings through [AppModel.update]. */
fun AppModel.updateSettings(onSaved: () -> Unit = {}, transform: (AppSettings) -> AppSettings) =
    update(onSaved) { it.copy(settings = transform(it.settings)) }

/** A settings sub-screen: a top bar with back, an optional snackbar host and a list of groups. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPage(
    title: String,
    navigator: Navigator,
    snackbar: SnackbarHostState? = null,
    content: LazyListScope.() -> Unit,
) {
    // The list uses only the top and bottom of the scaffold's padding. Horizontal insets are
    // replaced by the screen padding, and 24dp extra at the bottom keeps the last group clear of
    // the edge.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(navigator::back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
                },
            )
        },
        snackbarHost = { snackbar?.let { SnackbarHost(it) } },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Gb.screenPadding,
                top = pad.calculateTopPadding(),
                end = Gb.screenPadding,
                bottom = pad.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(Gb.itemSpacing),
            content = content,
        )
    }
}

/** One [SettingsGroup] as a list item. */
fun LazyListScope.group(
    title: String? = null,
    footer: String? = null,
    key: Any? = null,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = item(key) {
    // The test tag is applied only when one is given. A null key makes the item keyed by its
    // position in the list.
    SettingsGroup(title, footer, if (testTag != null) Modifier.testTag(testTag) else Modifier, content)
}

/** Rows on one rounded surface, with an optional header above and footer below. */
@Composable
fun SettingsGroup(
    title: String? = null,
    footer: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header and footer sit outside the rounded surface, so only the rows share the card
    // background that rowColors lets show through.
    Column(modifier.fillMaxWidth()) {
        title?.let { GroupHeader(it) }
        Surface(Modifier.fillMaxWidth(), shape = Gb.cardShape, color = Gb.card()) {
            Column(content = content)
        }
        // A null footer adds nothing, so no empty padding appears below the card.
        footer?.let {
            Text(
                it,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Header text is inset 16dp at the start and end, which matches the footer's horizontal padding in
 * SettingsGroup.
 */
@Composable
fun GroupHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** A row that opens something; [trailing] defaults to a chevron. */
@Composable
fun NavRow(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    detail: String? = null,
    trailing: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
    onClick: () -> Unit,
) {
    // The whole row is the click target. Detail and icon slots are passed as null when absent, so
    // ListItem leaves those slots empty instead of drawing empty content.
    ListItem(
        headlineContent = { Text(title) },
        modifier = modifier.clickable(onClick = onClick),
        supportingContent = detail?.let { { Text(it) } },
        leadingContent = icon?.let { { Icon(it, null) } },
        trailingContent = trailing,
        colors = rowColors,
    )
}

@Composable
fun SwitchRow(
    title: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The row itself is toggleable with the switch role. The Switch gets a null callback, so a tap
    // anywhere on the row, the switch included, goes through one handler.
    ListItem(
        headlineContent = { Text(title) },
        modifier = modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        leadingContent = icon?.let { { Icon(it, null) } },
        trailingContent = { Switch(checked, onCheckedChange = null) },
        colors = rowColors,
    )
}

/** A row showing the [selected] option; tapping it lists [options] to pick from. */
@Composable
fun <T> ChoiceRow(
    title: String,
    selected: T,
    options: List<T>,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onSelect: (T) -> Unit,
) {
    // The open flag is held with remember, not rememberSaveable, so an open menu is closed again
    // after the activity is recreated.
    var open by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu the row as its anchor.
    Box {
        ListItem(
            headlineContent = { Text(title) },
            modifier = modifier.clickable { open = true },
            supportingContent = { Text(label(selected)) },
            leadingContent = icon?.let { { Icon(it, null) } },
            colors = rowColors,
        )
        // A tap outside the menu or back only closes it and selects nothing.
        DropdownMenu(open, { open = false }) {
            // Options are compared to the selection with equals, and the one that matches gets the
            // check mark. Picking an option closes the menu before onSelect runs.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(label(option)) },
                    onClick = { open = false; onSelect(option) },
                    trailingIcon = if (option == selected) { { Icon(Icons.Filled.Check, null) } } else null,
                )
            }
        }
    }
}

/** A whole number stepped by one within [range]. */
@Composable
fun StepperRow(title: String, value: Int, range: IntRange, modifier: Modifier = Modifier, onChange: (Int) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = modifier,
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each button sends value minus or plus one and leaves clamping to the bounds.
                // With range 1..7 and value 7, minus sends 6 and plus is disabled.
                IconButton({ onChange(value - 1) }, enabled = value > range.first) {
                    Icon(Icons.Filled.Remove, stringResource(R.string.decrease_x, title))
                }
                // The number is drawn in the shared number style between the two buttons.
                Text(value.toString(), style = Gb.number())
                // A value above range.last still enables minus and disables plus, since each check
                // looks only at its own bound.
                IconButton({ onChange(value + 1) }, enabled = value < range.last) {
                    Icon(Icons.Filled.Add, stringResource(R.string.increase_x, title))
                }
            }
        },
        colors = rowColors,
    )
}

/** A one-line status: icon and text in [color]. */
@Composable
fun StatusLine(text: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    // The row fills the width, with the same 16dp start inset as the group rows.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is tinted with the text colour, so the status reads as one coloured line.
        Icon(icon, null, tint = color)
        Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}
