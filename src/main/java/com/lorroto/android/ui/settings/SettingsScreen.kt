/*
 * Builds the root settings screen: a scaffold with a collapsing top bar around a lazy list of
 * grouped rows, drawn from the app's stored data as the model emits it. Rows mostly push
 * sub-screens through the navigator. A few write back through the model: dismissing migration
 * notes and turning off AI data sharing. Changing the language goes through AppLanguage with the
 * current Activity. The helpers below it format the age and height summary, draw the initials
 * avatar, and render the profile and Pro rows.
 */
package com.lorroto.android.ui.settings

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Scale
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppLanguage
import com.lorroto.android.AppModel
import com.lorroto.android.AppText
import com.lorroto.android.BrandLogo
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.AboutYouRoute
import com.lorroto.android.ui.AppearanceRoute
import com.lorroto.android.ui.BackupRoute
import com.lorroto.android.ui.CleanupRoute
import com.lorroto.android.ui.HealthConnectRoute
import com.lorroto.android.ui.HeartRateRoute
import com.lorroto.android.ui.ImportRoute
import com.lorroto.android.ui.LegalRoute
import com.lorroto.android.ui.LibraryRoute
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.ProRoute
import com.lorroto.android.ui.ProgressionSettingsRoute
import com.lorroto.android.ui.UnitsRoute
import com.lorroto.android.ui.WorkoutSettingsRoute
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.social.SocialHooks
import com.lorroto.core.AppSettings
import com.lorroto.core.AppearanceMode
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.Instant
import java.util.Locale

/// Compact "age · height" summary used by the profile row.
fun AppSettings.aboutSummary(now: Instant): String {
    // Only values that are known are added, so with no age and no height the result is an empty
    // string, which ProfileRow treats as "no details yet".
    val parts = mutableListOf<String>()
    // age(now) can be null, for example when no birth date is set, and then no age part is added.
    age(now)?.let { parts.add(AppText.string(R.string.x_yrs, it)) }
    // Height is stored in centimetres whatever the unit. Only the chosen weight unit decides
    // whether it is shown as feet and inches or as centimetres.
    heightCm?.let {
        parts.add(
            if (weight.unit == WeightUnit.LB) {
                // Rounding to whole inches before splitting keeps the inch part in 0..11. For
                // example, 180 cm / 2.54 = 70.87, which rounds to 71, giving 5′11″.
                val inches = Math.round(it / 2.54).toInt()
                "${inches / 12}′${inches % 12}″"
            } else {
                // Centimetres are rounded to a whole number, so 172.6 shows as 173.
                AppText.string(R.string.x_cm, Math.round(it).toInt())
            },
        )
    }
    // With both parts present the result is the age text and the height text joined by a middle
    // dot. With one part it is just that part.
    return parts.joinToString(" · ")
}

/** Root settings index; rows push their sub-screens via the [Navigator]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsHome(model: AppModel, nav: Navigator) {
    // Collection runs only while the lifecycle is at least started, and each new value recomposes
    // the screen.
    val data by model.data.collectAsStateWithLifecycle()
    // Until the stored data is loaded (null), the composable returns early and draws nothing.
    val d: StoredData = data ?: return
    val s = d.settings
    val uriHandler = LocalUriHandler.current
    // The same scroll behavior is wired into the scaffold's nestedScroll and the app bar, so
    // scrolling the list collapses the bar.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Group titles and footers are passed as plain strings built inside the LazyColumn content
    // lambda, which is not composable, so they use Resources.getString instead of stringResource.
    val res = LocalResources.current

    // The scaffold padding is given to the list as contentPadding rather than as a modifier, so
    // items can scroll under the bars. The bottom gets an extra 24 dp.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            // Collapsing large title.
            MediumTopAppBar(title = {}, scrollBehavior = scrollBehavior)
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("settingsList"),
            contentPadding = PaddingValues(
                start = Gb.screenPadding,
                top = pad.calculateTopPadding(),
                end = Gb.screenPadding,
                bottom = pad.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(Gb.itemSpacing),
        ) {
            // The migration group exists only while notes remain.
            if (d.migrationNotes.isNotEmpty()) {
                // Notes about data moved from an earlier install; dismissing clears them.
                group(res.getString(R.string.moved_from_earlier_android), key = "migration") {
                    // Each note becomes its own row with an info icon.
                    d.migrationNotes.forEach { note ->
                        ListItem(
                            headlineContent = {
                                Text(note, style = MaterialTheme.typography.bodyMedium)
                            },
                            leadingContent = { Icon(Icons.Outlined.Info, contentDescription = null) },
                            colors = rowColors,
                        )
                    }
                    // Dismiss replaces the notes with an empty list. On the next emission the
                    // isNotEmpty check above is false and the whole group disappears.
                    TextButton(
                        onClick = { model.update { it.copy(migrationNotes = emptyList()) } },
                        modifier = Modifier.align(Alignment.End).padding(end = 8.dp),
                    ) { Text(stringResource(R.string.dismiss)) }
                }
            }

            // The profile group always contains the social account rows. The local profile row is
            // added only when SocialHooks reports no profile.
            group(key = "profile") {
                // Without a social profile, the local profile row is shown.
                if (SocialHooks.profile(model) == null) {
                    // The workout count is the size of the stored workout list, and tapping opens
                    // the About you screen.
                    ProfileRow(s, d.workouts.size, model.now()) { nav.open(AboutYouRoute) }
                }
                SocialHooks.SettingsAccountRows(model, nav)
            }

            group(key = "library") {
                // The library size is passed twice: once to pick the plural form and once as the
                // number in the text.
                NavRow(
                    stringResource(R.string.exercise_library),
                    Modifier.testTag("exerciseLibraryRow"),
                    Icons.Outlined.FitnessCenter,
                    pluralStringResource(R.plurals.n_exercises, model.library.all.size, model.library.all.size),
                ) { nav.open(LibraryRoute) }
            }

            group(key = "pro") {
                // The detail text under the Pro row comes from proRowDetail for the current model.
                ProRow(proRowDetail(model)) { nav.open(ProRoute) }
            }

            group(res.getString(R.string.preferences), key = "preferences") {
                // Without Pro the row shows the SYSTEM mode's name, whatever appearance is stored.
                NavRow(
                    stringResource(R.string.appearance), Modifier.testTag("settingsAppearance"),
                    Icons.Outlined.Palette, (if (LocalPro.current) s.appearance else AppearanceMode.SYSTEM).displayName,
                ) { nav.open(AppearanceRoute) }
                // Changing the language needs the Activity.
                val activity = LocalActivity.current
                // Context and configuration are read here because the current language tags depend
                // on them.
                val context = LocalContext.current
                val configuration = LocalConfiguration.current
                // Keyed on the configuration, so the selected tags are read again when a language
                // change updates the configuration.
                val tags = remember(configuration) { AppLanguage.current(context) }
                // Label for the empty tag, which stands for following the phone's language.
                val system = stringResource(R.string.phone_language)
                val language = stringResource(R.string.language)
                // The options start with an empty tag before AppLanguage's own tags. Selecting
                // calls AppLanguage.set only when an Activity is available; otherwise nothing
                // happens.
                ChoiceRow(
                    title = language,
                    selected = tags,
                    options = listOf("") + AppLanguage.tags,
                    label = { tag ->
                        if (tag.isEmpty()) {
                            // The empty tag is labelled with the phone-language string.
                            system
                        } else {
                            // Show each language in its own language (Español, not "Spanish").
                            val loc = Locale.forLanguageTag(tag)
                            // For example, tag "es" gives display language "español" in that
                            // locale, then "Español" after title-casing the first character with
                            // the same locale.
                            loc.getDisplayLanguage(loc).replaceFirstChar { c -> c.titlecase(loc) }
                        }
                    },
                    modifier = Modifier.testTag("settingsLanguage"),
                    icon = Icons.Outlined.Language,
                    onSelect = { tag -> activity?.let { AppLanguage.set(it, tag) } }
                )

                // The detail shows the weight unit's raw value.
                NavRow(
                    stringResource(R.string.weights_units), Modifier.testTag("settingsUnits"),
                    Icons.Outlined.Scale, s.weight.unit.rawValue,
                ) { nav.open(UnitsRoute) }
                // This row passes null as its detail, unlike its neighbours.
                NavRow(
                    stringResource(R.string.workout), Modifier.testTag("settingsWorkout"),
                    Icons.Outlined.Timer, null,
                ) { nav.open(WorkoutSettingsRoute) }
                // The detail shows the display name of the current progression mode.
                NavRow(
                    stringResource(R.string.progressive_overload), Modifier.testTag("settingsProgression"),
                    Icons.AutoMirrored.Outlined.ShowChart, s.progression.mode.displayName,
                ) { nav.open(ProgressionSettingsRoute) }

                // The detail formats the stored maximum heart rate.
                NavRow(
                    stringResource(R.string.heart_rate), Modifier.testTag("settingsHeartRate"),
                    Icons.Outlined.MonitorHeart,
                    stringResource(R.string.max_x, s.maxHeartRate),
                ) { nav.open(HeartRateRoute) }
                // Detail text appears only while body sync is on; otherwise it is null.
                NavRow(
                    stringResource(R.string.health_connect), Modifier.testTag("healthConnectRow"),
                    Icons.Outlined.HealthAndSafety,
                    if (s.healthBodySync) stringResource(R.string.weight_body_fat_on) else null,
                ) { nav.open(HealthConnectRoute) }
            }

            // The AI group has a title and a footer, both plain strings for the same reason as the
            // other group titles.
            group(
                res.getString(R.string.pro_ai_coach),
                footer = res.getString(R.string.ai_settings_footer),
                key = "ai",
            ) {
                // Non-Pro users get an upsell row whose tap calls requirePro with the AI coach
                // feature instead of navigating. The empty lambda fills the parameter before the
                // click handler.
                if (!LocalPro.current) {
                    NavRow(
                        stringResource(R.string.pro_ai_coach), Modifier.testTag("aiCoachPro"),
                        Icons.Outlined.AutoAwesome,
                        stringResource(R.string.pro_ai_coach_detail_short),
                        {},
                    ) { model.requirePro(ProFeature.AI_COACH) }
                }
                // The switch is drawn only when sharing is accepted and is always shown checked,
                // so from here it can only be turned off. After that the plain text below is shown
                // instead.
                if (s.aiDataSharingAccepted) {
                    SwitchRow(
                        title = stringResource(R.string.ai_allow_data_processing),
                        checked = true,
                        onCheckedChange = {
                            model.updateSettings { settings -> settings.copy(aiDataSharingAccepted = it) }
                        },
                        modifier = Modifier.testTag("aiDataSharing"),
                    )
                } else {
                    // Read-only notice shown while data sharing is not accepted.
                    Text(
                        stringResource(R.string.ai_data_processing_off),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                            .testTag("aiDataSharingOff"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Each data row opens its own sub-screen and shows no detail text.
            group(res.getString(R.string.data), key = "data") {
                NavRow(
                    stringResource(R.string.import_from_other_apps), Modifier.testTag("importData"),
                    Icons.Outlined.Download,
                ) { nav.open(ImportRoute) }
                NavRow(
                    stringResource(R.string.backup_restore), Modifier.testTag("exportBackup"),
                    Icons.Outlined.Backup,
                ) { nav.open(BackupRoute) }
                NavRow(
                    stringResource(R.string.clean_up), Modifier.testTag("cleanupData"),
                    Icons.Outlined.CleaningServices,
                ) { nav.open(CleanupRoute) }
            }

            group(res.getString(R.string.about), key = "about") {
                // The help row opens an external link through the UriHandler rather than a route,
                // which is why it has an open-in-new icon instead of an arrow.
                ListItem(
                    headlineContent = {
                        Text(stringResource(R.string.help_support), style = MaterialTheme.typography.bodyMedium)
                    },
                    modifier = Modifier.clickable {
                        // Any exception from openUri is discarded, so a failed open does nothing
                        // instead of crashing the screen.
                        runCatching { uriHandler.openUri("https://app.example/support") }
                    },
                    leadingContent = { Icon(Icons.Outlined.Email, contentDescription = null) },
                    trailingContent = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
                    colors = rowColors,
                )
                // Legal and credits open as an in-app route.
                NavRow(
                    stringResource(R.string.legal_credits), Modifier.testTag("legalAndCredits"),
                    Icons.Outlined.Description,
                ) { nav.open(LegalRoute) }
            }

            // The footer is a plain list item, not a group, so it sits outside the grouped card
            // styling.
            item(key = "footer") {
                // App identity — brand logo + version.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The brand logo is sized by height only.
                    BrandLogo(Modifier.height(34.dp))
                    // The version text comes from the model's appVersion.
                    Text(
                        stringResource(R.string.version_x, model.appVersion),
                        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** The "About you" row: name, age/height summary with workout count, and avatar. */
@Composable
private fun ProfileRow(settings: AppSettings, workouts: Int, now: Instant, onClick: () -> Unit) {
    // The summary is computed from the settings and the given instant, so the age is correct at
    // the time the screen is drawn.
    val summary = settings.aboutSummary(now)
    // mergeDescendants makes accessibility read the name, details and avatar as one clickable
    // element. A blank name falls back to a placeholder. An empty summary shows an "add details"
    // prompt; otherwise the summary is followed by the workout count.
    ListItem(
        modifier = Modifier.testTag("aboutYouRow")
            .clickable(onClick = onClick).semantics(mergeDescendants = true) {},
        headlineContent = {
            Text(settings.name.ifBlank { stringResource(R.string.your_profile) }, style = MaterialTheme.typography.titleMedium)
        },
        supportingContent = {
            val profileDetail = if (summary.isEmpty()) stringResource(R.string.add_profile_details) else "$summary · ${pluralStringResource(R.plurals.n_workouts, workouts, workouts)}"
            Text(profileDetail)
        },
        leadingContent = { Avatar(settings.name) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        colors = rowColors,
    )
}

/** Circular initials avatar — first letter of up to the first two words. */
@Composable
fun Avatar(name: String, size: Dp = 48.dp) {
    // Splitting on runs of whitespace and dropping empty pieces means "  blue sky river " gives
    // "BS", while a blank name gives an empty string. Letters are upper-cased with the default
    // locale.
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { word: String -> word.first().uppercase(Locale.getDefault()) }
    Box(
        modifier = Modifier.size(size).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A name with no words shows a generic person icon instead of initials.
        if (initials.isEmpty()) {
            Icon(
                Icons.Default.Person, contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        } else {
            // One or two letters are drawn centred on the primary-container circle.
            Text(
                initials,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}


/** Pro upgrade entry. */
@Composable
private fun ProRow(detail: String, onClick: () -> Unit) {
    // The whole row is clickable and carries the "upgradePro" test tag. The detail line is
    // whatever text the caller passes in.
    ListItem(
        modifier = Modifier.testTag("upgradePro").clickable(onClick = onClick),
        headlineContent = { Text(stringResource(R.string.lorroto_pro)) },
        supportingContent = { Text(detail) },
        leadingContent = { Icon(Icons.Outlined.WorkspacePremium, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        colors = rowColors,
    )
}
