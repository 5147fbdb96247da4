/*
 * Top-level Compose shell that decides what the whole app shows and hosts tab navigation. AppShell
 * reads the model's state flows and shows the load error, a spinner, onboarding or MainShell, with
 * the message dialog drawn over any of them. MainShell owns the navigation controller, four nested
 * tab graphs, the bottom bar and a full-screen workout overlay driven by local saveable state.
 * Every screen gets the same Navigator object built here, which wraps the controller and the
 * overlay flag. The Pro dialog is shown by AppShell until onboarding is done and by MainShell
 * afterwards, where it also offers a route to the Pro screen.
 */
package com.lorroto.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.toRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.history.*
import com.lorroto.android.ui.home.*
import com.lorroto.android.ui.settings.*
import com.lorroto.android.ui.social.*
import com.lorroto.android.ui.workout.*

@Composable
fun AppShell(model: AppModel) {
    val data by model.data.collectAsStateWithLifecycle()
    val loadError by model.loadError.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val proPrompt by model.proPrompt.collectAsStateWithLifecycle()
    // Order matters: an error wins even if data exists, and null data with no error means loading
    // is still in progress.
    if (loadError != null) {
        Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) { Text(loadError ?: "", style = MaterialTheme.typography.bodyLarge) }
    } else if (data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (data!!.settings.onboardingCompleted == false) {
        OnboardingScreen(model)
    } else {
        MainShell(model)
    }
    // Drawn after the branch, so the message dialog sits over whichever screen is showing. Both
    // the button and an outside dismiss call the model to clear the message.
    message?.let {
        AlertDialog(
            onDismissRequest = model::dismissMessage,
            confirmButton = { TextButton(onClick = model::dismissMessage) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text(it) },
        )
    }
    // Once onboarding is done, MainShell shows the Pro dialog itself.
    if (data?.settings?.onboardingCompleted != true) proPrompt?.let { ProPlaceholderDialog(it, model::dismissPro) }
}

@Composable
private fun MainShell(model: AppModel) {
    val controller = rememberNavController()
    val backStackEntry by controller.currentBackStackEntryAsState()
    val data by model.data.collectAsStateWithLifecycle()
    // Saveable, so the overlay stays open across configuration changes. historySection starts at 1
    // and is handed to HistoryScreen.
    var workoutShown by rememberSaveable { mutableStateOf(false) }
    var historySection by rememberSaveable { mutableIntStateOf(1) }
    val active = data?.active
    val workoutRequests by model.workoutRequests.collectAsStateWithLifecycle()
    // Keyed on the request counter, so each increment reruns the effect and a starting value of 0
    // opens nothing. It reads model.data.value for the latest state instead of the captured active
    // value. The overlay opens only if a workout is active.
    LaunchedEffect(workoutRequests) {
        if (workoutRequests > 0 && model.data.value?.active != null) workoutShown = true
    }
    // When the active workout goes away, its id becomes null and the overlay is closed. A later
    // workout then needs a new request or a tap to open it.
    LaunchedEffect(active?.id) { if (active == null) workoutShown = false }

    // Remembered per controller, so screens keep one stable instance. Its methods write straight
    // into this composable's state.
    val navigator = remember(controller) {
        object : Navigator {
            override fun open(route: Any) { controller.navigate(route) }
            override fun back() { controller.popBackStack() }
            /**
             * A given section is stored first, then the tab's graph is opened, popping to the
             * start destination while saving the old stack. Example: select(HISTORY, 2) sets
             * historySection to 2 and sets restoreState false, so History opens at its root
             * instead of its saved stack. reset = true has the same effect without changing the
             * section.
             */
            override fun select(tab: Tab, historySection: Int?, reset: Boolean) {
                historySection?.let { historySectionSetter(it) }
                controller.navigate(graphOf(tab)) {
                    popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = historySection == null && !reset
                }
            }
            override fun showWorkout() { workoutShown = true }
            /**
             * Needed because inside select the parameter named historySection hides the outer
             * state variable, so the assignment is routed through this helper.
             */
            private fun historySectionSetter(value: Int) { historySection = value }
        }
    }
    WorkoutEffects(model)
    // Here the dialog offers an enter-code action. It closes the dialog, hides the workout
    // overlay, switches to Settings and then pushes ProRoute. The tab switch must come first so
    // ProRoute lands on the Settings stack.
    model.proPrompt.collectAsStateWithLifecycle().value?.let {
        ProPlaceholderDialog(it, model::dismissPro, onEnterCode = {
            model.dismissPro()
            workoutShown = false
            navigator.select(Tab.SETTINGS)
            navigator.open(ProRoute)
        })
    }

    // The overlay is the later child of this Box, so it draws on top of the Scaffold and its
    // bottom bar.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            bottomBar = {
                Column {
                    // The mini bar appears above the tabs only while a workout is active; tapping
                    // it opens the full overlay.
                    if (active != null) MiniWorkoutBar(model) { workoutShown = true }
                    NavigationBar {
                        Tab.entries.forEach { tab ->
                            val selected = backStackEntry?.destination?.hierarchy?.any { it.hasRoute(graphOf(tab)::class) } == true
                            NavigationBarItem(selected, { navigator.select(tab) }, icon = { TabIcon(tab, selected, model) }, label = { Text(stringResource(tab.title)) })
                        }
                    }
                }
            },
            contentWindowInsets = WindowInsets(0),
        ) { padding ->
            NavHost(controller, startDestination = HomeGraph, modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
                // Each tab is a nested graph whose route is the object returned by graphOf, which
                // the selection check and select rely on.
                navigation<HomeGraph>(startDestination = HomeRoute) {
                    composable<HomeRoute> { HomeScreen(model, navigator) }
                    composable<RoutineDetailRoute> { RoutineDetailScreen(model, navigator, it.toRoute<RoutineDetailRoute>().routineId) }
                    // The shared routes are registered in every tab graph, so those screens open
                    // on the current tab's stack.
                    sharedDestinations(model, navigator)
                }
                navigation<HistoryGraph>(startDestination = HistoryRoute) {
                    // HistoryScreen receives the hoisted section and writes changes back, so
                    // select can preset it from elsewhere.
                    composable<HistoryRoute> { HistoryScreen(model, navigator, historySection) { historySection = it } }
                    composable<WorkoutDetailRoute> { WorkoutDetailScreen(model, navigator, it.toRoute<WorkoutDetailRoute>().workoutId) }
                    composable<MeasurementSiteRoute> { MeasurementSiteScreen(model, navigator, it.toRoute<MeasurementSiteRoute>().site) }
                    composable<MuscleExercisesRoute> { MuscleExercisesScreen(model, navigator, it.toRoute<MuscleExercisesRoute>().muscle) }
                    sharedDestinations(model, navigator)
                }
                navigation<FeedGraph>(startDestination = FeedRoute) {
                    composable<FeedRoute> { FeedScreen(model, navigator) }
                    sharedDestinations(model, navigator)
                }
                navigation<SettingsGraph>(startDestination = SettingsRoute) {
                    composable<SettingsRoute> { SettingsScreen(model, navigator) }
                    composable<LibraryRoute> { LibraryScreen(model, navigator) }
                    composable<AboutYouRoute> { AboutYouScreen(model, navigator) }
                    composable<AppearanceRoute> { AppearanceScreen(model, navigator) }
                    composable<UnitsRoute> { UnitsScreen(model, navigator) }
                    composable<WorkoutSettingsRoute> { WorkoutSettingsScreen(model, navigator) }
                    composable<ProgressionSettingsRoute> { ProgressionSettingsScreen(model, navigator) }
                    composable<HeartRateRoute> { HeartRateScreen(model, navigator) }
                    composable<ImportRoute> { ImportScreen(model, navigator) }
                    composable<BackupRoute> { BackupScreen(model, navigator) }
                    composable<CleanupRoute> { CleanupScreen(model, navigator) }
                    composable<LegalRoute> { LegalScreen(model, navigator) }
                    composable<ProRoute> { ProScreen(model, navigator) }
                    sharedDestinations(model, navigator)
                }
            }
        }

        // The slide offsets use the full height, so the overlay rises from and drops to the bottom
        // edge. It needs both the flag and an active workout.
        AnimatedVisibility(
            visible = workoutShown && active != null,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) {
            // Inside the visible content, so Back closes the overlay only while it is shown and
            // otherwise falls through to navigation.
            BackHandler { workoutShown = false }
            Surface(modifier = Modifier.fillMaxSize()) {
                WorkoutScreen(model, navigator) { workoutShown = false }
            }
        }
    }
}

/**
 * Adds the routes that every tab graph can reach. Exercise detail takes three route arguments, and
 * the rest take at most one id or none.
 */
private fun NavGraphBuilder.sharedDestinations(model: AppModel, navigator: Navigator) {
    composable<ExerciseDetailRoute> {
        val route = it.toRoute<ExerciseDetailRoute>()
        ExerciseDetailScreen(model, navigator, route.exerciseId, route.routineId, route.routineExerciseId)
    }
    composable<FriendProfileRoute> { FriendProfileScreen(model, navigator, it.toRoute<FriendProfileRoute>().userId) }
    composable<AccountRoute> { AccountScreen(model, navigator) }
    composable<FriendsListRoute> { FriendsListScreen(model, navigator) }
    composable<HealthConnectRoute> { HealthConnectScreen(model, navigator) }
}

/**
 * An exhaustive when: a new Tab entry needs a case here and a matching navigation block in the
 * NavHost.
 */
private fun graphOf(tab: Tab): Any = when (tab) {
    Tab.HOME -> HomeGraph
    Tab.HISTORY -> HistoryGraph
    Tab.FEED -> FeedGraph
    Tab.SETTINGS -> SettingsGraph
}

@Composable
private fun TabIcon(tab: Tab, selected: Boolean, model: AppModel) {
    // Filled icons mark the selected tab and outlined icons the others.
    val icon = when (tab) {
        Tab.HOME -> if (selected) Icons.Filled.Home else Icons.Outlined.Home
        Tab.HISTORY -> if (selected) Icons.Filled.History else Icons.Outlined.History
        Tab.FEED -> if (selected) Icons.Filled.Group else Icons.Outlined.Group
        Tab.SETTINGS -> if (selected) Icons.Filled.Settings else Icons.Outlined.Settings
    }
    // Only the Feed tab reads a badge count; a count of zero or less shows the plain icon with no
    // badge.
    val count = if (tab == Tab.FEED) feedBadgeCount(model) else 0
    if (count > 0) BadgedBox(badge = { Badge { Text(count.toString()) } }) { Icon(icon, null) } else Icon(icon, null)
}

/**
 * OK always just dismisses. The tester-code button appears only when onEnterCode is passed, which
 * MainShell does and AppShell does not. The text shows the feature's title and detail, then a
 * fixed note.
 */
@Composable
fun ProPlaceholderDialog(feature: ProFeature, onDismiss: () -> Unit, onEnterCode: (() -> Unit)? = null) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.ok)) } },
        dismissButton = onEnterCode?.let { enter -> { TextButton(enter, Modifier.testTag("enterTesterCode")) { Text(stringResource(R.string.pro_enter_tester_code)) } } },
        icon = { Icon(Icons.Filled.Lock, null) },
        title = { Text(stringResource(R.string.pro_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(feature.title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(feature.detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(stringResource(R.string.pro_not_on_android), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}
