package com.lorroto.android.ui.settings

import androidx.compose.runtime.Composable
import com.lorroto.android.AppModel
import com.lorroto.android.ui.Navigator

/** Router entry points for the settings area. Each call site stays
 *  `Screen(model, nav)`; the real implementations live in the per-page files. */


/** Settings home / index. */
@Composable
fun SettingsScreen(model: AppModel, nav: Navigator) = SettingsHome(model, nav)


/**
 * Like every wrapper below, this only forwards both arguments unchanged, so a page's own
 * parameters can change here without touching the router's call sites.
 */
@Composable
fun AboutYouScreen(model: AppModel, nav: Navigator) = AboutYouPage(model, nav)


@Composable
fun AppearanceScreen(model: AppModel, nav: Navigator) = AppearancePage(model, nav)


@Composable
fun UnitsScreen(model: AppModel, nav: Navigator) = UnitsPage(model, nav)


@Composable
fun WorkoutSettingsScreen(model: AppModel, nav: Navigator) = WorkoutSettingsPage(model, nav)


@Composable
fun ProgressionSettingsScreen(model: AppModel, nav: Navigator) = ProgressionSettingsPage(model, nav)


@Composable
fun HeartRateScreen(model: AppModel, nav: Navigator) = HeartRatePage(model, nav)


@Composable
fun HealthConnectScreen(model: AppModel, nav: Navigator) = HealthConnectPage(model, nav)


@Composable
fun ImportScreen(model: AppModel, nav: Navigator) = ImportPage(model, nav)


@Composable
fun BackupScreen(model: AppModel, nav: Navigator) = BackupPage(model, nav)


@Composable
fun CleanupScreen(model: AppModel, nav: Navigator) = CleanupPage(model, nav)


/**
 * A new settings page keeps the same `Screen(model, nav)` shape here so every router call stays
 * uniform.
 */
@Composable
fun LegalScreen(model: AppModel, nav: Navigator) = LegalPage(model, nav)


/** Onboarding entry point; the body lives in [Onboarding]. */
@Composable
fun OnboardingScreen(model: AppModel) = Onboarding(model)
