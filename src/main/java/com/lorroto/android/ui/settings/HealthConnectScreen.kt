/*
 * Renders the Health Connect settings screen: availability status, a permission button or
 * connected state, a link to manage access, and a switch that turns on syncing of body
 * measurements. Availability and granted permissions live in local Compose state. They are re-read
 * whenever a resume counter changes, and the counter is bumped on every resume and after the
 * permission dialog returns. Body sync runs in the model's view-model scope, while its result
 * snackbar runs in the composition scope. Failures to open the permission dialog or the manage
 * screen are reported through the snackbar host handed to SettingsPage.
 */
package com.lorroto.android.ui.settings

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.Gb
import kotlinx.coroutines.launch

@Composable
fun HealthConnectPage(model: AppModel, nav: Navigator) {
    val data by model.data.collectAsStateWithLifecycle()
    // Returns before any state is remembered while data or settings are null, so nothing renders
    // until the model has loaded.
    val settings = data?.settings ?: return
    val context = LocalContext.current
    val resources = LocalResources.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Re-read availability and grants on every resume.
    var resumeCount by remember { mutableIntStateOf(0) }
    // Each increment changes the LaunchedEffect key below and restarts it. For example, returning
    // from Health Connect's own screen moves the count from 1 to 2, and both values are read
    // again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeCount++ }

    // Availability is computed synchronously once so the first frame can already show a status.
    // Grants start empty until the effect runs, so the button reads as allow access until then.
    var availability by remember { mutableStateOf(HealthConnect.availability(context)) }
    var grants by remember { mutableStateOf<Set<String>>(emptySet()) }
    LaunchedEffect(resumeCount) {
        availability = HealthConnect.availability(context)
        grants = HealthConnect.granted(context)
    }

    // Sync is launched in the model's viewModelScope rather than the composition scope. A snackbar
    // appears only when at least one record was added, and that count also picks the plural form.
    // For example, 3 selects the plural string and formats it with 3.
    fun sync() {
        model.viewModelScope.launch {
            val added = HealthConnect.syncBody(model, context)
            if (added > 0) {
                // showSnackbar suspends until the message is dismissed, so it runs in this
                // screen's composition scope.
                scope.launch {
                    snackbar.showSnackbar(resources.getQuantityString(R.plurals.added_x_from_hc, added, added))
                }
            }
        }
    }

    // The callback receives the set of permissions the user holds after the dialog closes.
    val launcher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { result ->
        // Store the grants, trigger a fresh read and sync if any body permission was granted.
        grants = result
        // Bumping the counter re-reads availability and grants, so the result stored just above is
        // replaced by what granted(context) reports.
        resumeCount++
        if (result.any { it in HealthConnect.bodyPermissions }) sync()
    }
    // runCatching turns any exception from launch into the couldn't-open snackbar instead of
    // letting it escape the click handler.
    fun ask() = runCatching { launcher.launch(HealthConnect.allPermissions) }
        .onFailure {
            scope.launch { snackbar.showSnackbar(resources.getString(R.string.hc_couldnt_open)) }
        }

    // Any single body permission is enough to sync.
    val hasBody = grants.any { it in HealthConnect.bodyPermissions }
    // Connected needs every permission in allPermissions. A partial grant keeps the button visible
    // and changes its label to review access.
    val connected = grants.containsAll(HealthConnect.allPermissions)
    SettingsPage(stringResource(R.string.health_connect), nav, snackbar = snackbar) {
            group(key = "intro") {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.health_connect)) },
                    supportingContent = { Text(stringResource(R.string.hc_body_text)) },
                    leadingContent = { Icon(Icons.Outlined.FavoriteBorder, contentDescription = null) },
                    colors = rowColors,
                )
                // Exactly one branch renders, based on the most recently read availability.
                when (availability) {
                    HealthConnect.Availability.UNAVAILABLE -> StatusLine(
                        stringResource(R.string.hc_unavailable),
                        Icons.Outlined.WarningAmber,
                        Gb.warmupContent(),
                        Modifier.testTag("healthUnavailable"),
                    )
                    HealthConnect.Availability.NEEDS_UPDATE -> {
                        StatusLine(
                            stringResource(R.string.hc_needs_update),
                            Icons.Outlined.WarningAmber,
                            Gb.warmupContent(),
                            Modifier.testTag("healthNeedsUpdate"),
                        )
                        FilledTonalButton(
                            onClick = {
                                try {
                                    // The install intent is tried first. If no activity handles
                                    // it, the web install intent is tried, and a failure there is
                                    // silently discarded by runCatching.
                                    context.startActivity(HealthConnect.installIntent())
                                } catch (e: ActivityNotFoundException) {
                                    runCatching { context.startActivity(HealthConnect.installWebIntent()) }
                                }
                            },
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        ) { Text(stringResource(R.string.hc_needs_update)) }
                    }
                    HealthConnect.Availability.AVAILABLE -> {
                        if (connected) {
                            StatusLine(
                                stringResource(R.string.connected),
                                Icons.Filled.CheckCircle,
                                MaterialTheme.colorScheme.primary,
                                Modifier.testTag("healthConnected"),
                            )
                        } else {
                            FilledTonalButton(
                                onClick = { ask() },
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                                    .testTag("healthAllow"),
                            ) {
                                // The label shows allow access when nothing is granted and review
                                // access when some but not all permissions are granted.
                                Text(
                                    stringResource(
                                        if (grants.isEmpty()) R.string.allow_access
                                        else R.string.review_access
                                    )
                                )
                            }
                        }
                        // The manage row appears whenever Health Connect is available, whether or
                        // not it is connected. Launch failures show the same couldn't-open
                        // snackbar as ask().
                        ListItem(
                            modifier = Modifier.clickable {
                                runCatching { context.startActivity(HealthConnect.manageIntent(context)) }
                                    .onFailure {
                                        scope.launch {
                                            snackbar.showSnackbar(resources.getString(R.string.hc_couldnt_open))
                                        }
                                    }
                            },
                            headlineContent = { Text(stringResource(R.string.hc_manage)) },
                            trailingContent = {
                                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                            },
                            colors = rowColors,
                        )
                    }
                }
            }

            group(resources.getString(R.string.workouts_active_energy), key = "workouts") {
                Paragraph(stringResource(R.string.hc_body_calories_text))
            }

            group(resources.getString(R.string.body_measurements), key = "body") {
                if (availability == HealthConnect.Availability.AVAILABLE) {
                    // The switch is offered only when Health Connect is available, and its checked
                    // state comes from the stored setting rather than from the grants.
                    SwitchRow(
                        stringResource(R.string.weight_body_fat_from_hc),
                        settings.healthBodySync,
                        Modifier.testTag("healthBodySync"),
                        icon = Icons.Outlined.MonitorWeight,
                    ) { on ->
                        model.updateSettings(
                            {
                                // Turning the switch on starts a sync right away if a body
                                // permission is already held. Otherwise it requests permissions,
                                // and the launcher callback then syncs if a body permission comes
                                // back. Turning it off only stores false through the copy
                                // transform.
                                if (on) {
                                    if (hasBody) sync() else ask()
                                }
                            },
                        ) { it.copy(healthBodySync = on) }
                    }
                }
                // These paragraphs reuse the same strings shown in the intro row and the workouts
                // group.
                Paragraph(stringResource(R.string.hc_body_text))
                Paragraph(stringResource(R.string.hc_body_calories_text))
            }

            group(resources.getString(R.string.privacy_permissions), key = "privacy") {
                Paragraph(stringResource(R.string.hc_body_text))
            }
    }
}

/**
 * Body text in the onSurfaceVariant color, inset 16dp horizontally to line up with the buttons and
 * rows above.
 */
@Composable
fun Paragraph(text: String) {
    Text(
        text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
