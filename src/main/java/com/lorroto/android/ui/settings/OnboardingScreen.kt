/*
 * Runs the first-run onboarding as a three-page horizontal pager, fed by the settings in the
 * model's data flow and drawing nothing until that data is loaded. The Continue and Get started
 * buttons move forward by animating the pager through a coroutine scope, and the back handler
 * steps it backward. Choices on the About page are written to the settings as soon as they change,
 * so they last whether the user continues or skips. Onboarding ends once onboardingCompleted is
 * set, which Skip, Not now or a successful sign-in through the dialog each do.
 */
package com.lorroto.android.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.BrandLogo
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.MuscleMap
import com.lorroto.android.ui.social.SignInDialog
import com.lorroto.android.ui.social.social
import com.lorroto.core.AppSettings
import com.lorroto.core.BodyGender
import com.lorroto.core.Muscle
import com.lorroto.core.WeightUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Page count shared by the pager state and the dot indicator; the pager's when maps 0 and 1
 * explicitly and every other index to the friends page, and Skip hides on index 2, so these must
 * stay in step with this value.
 */
private const val PAGES = 3

/**
 * First-run onboarding: welcome → about you + units → optional social sign-in.
 * Finishing (or skipping) marks it complete.
 */
@Composable
fun Onboarding(model: AppModel) {
    // While the data flow still holds null the composable returns before remembering any state, so
    // nothing is drawn until settings arrive; collection pauses while the lifecycle is below
    // STARTED.
    val settings = model.data.collectAsStateWithLifecycle().value?.settings ?: return
    // The page count is given as a lambda, and the pager state is saved, so the current page
    // survives configuration changes.
    val pager = rememberPagerState { PAGES }
    val scope = rememberCoroutineScope()
    // Saveable so an open sign-in dialog is restored after rotation.
    var showSignIn by rememberSaveable { mutableStateOf(false) }

    // Back walks backward through the pages instead of leaving the app.
    BackHandler(enabled = pager.currentPage > 0 && !showSignIn) {
        // Enabled only past page 0 and with the dialog closed, so on the first page Back goes to
        // the activity as usual, and while the dialog is showing it handles Back itself.
        scope.go(pager, pager.currentPage - 1)
    }

    Surface(
        Modifier
            .fillMaxSize()
            .testTag("onboarding"),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 12.dp)
                    .heightIn(min = 56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PageDots(pager.currentPage)
                Spacer(Modifier.weight(1f))
                // Skip is hidden on the last page, where Not now does the same job.
                if (pager.currentPage != 2) {
                    TextButton(
                        onClick = { model.finish() },
                        modifier = Modifier.testTag("onboardingSkip"),
                    ) { Text(stringResource(R.string.skip)) }
                }
            }

            // Keeping one page composed on each side of the visible one means the neighbours are
            // ready when swiping, and their scroll positions stay intact when moving between
            // pages.
            HorizontalPager(pager, Modifier.weight(1f), beyondViewportPageCount = 1) { page ->
                when (page) {
                    // The welcome figure follows the saved body gender, so it redraws whenever
                    // that setting changes.
                    0 -> WelcomePage(settings.bodyGender) { scope.go(pager, 1) }
                    1 -> AboutPage(model, settings) { scope.go(pager, 2) }
                    else -> FriendsPage(
                        onSignIn = { showSignIn = true },
                        onDone = { model.finish() },
                    )
                }
            }
        }
    }

    // Drawn after the Surface so it sits above the pager; the lambda runs when the dialog closes,
    // and the sign-in state is read at that moment to decide whether to finish or leave the user
    // on the friends page.
    if (showSignIn) SignInDialog(model) {
        showSignIn = false
        // Signed in → done; otherwise the page stays open.
        if (model.social.state.value.isSignedIn) model.finish()
    }
}

/** Marks onboarding complete. */
private fun AppModel.finish() = updateSettings { it.copy(onboardingCompleted = true) }

/**
 * Fire-and-forget: the returned Job is ignored, and a new scroll request replaces one already
 * running, so quick repeated taps end on the last requested page.
 */
private fun CoroutineScope.go(pager: PagerState, page: Int) = launch {
    pager.animateScrollToPage(page)
}

/**
 * Draws one dot per page; animateContentSize animates the width change when the current page
 * moves.
 */
@Composable
private fun PageDots(current: Int) {
    Row(
        // Decorative indicator, hidden from accessibility services.
        Modifier.clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With current = 1 the widths are 8, 22 and 8 dp, and only the middle dot uses the primary
        // colour.
        repeat(PAGES) { i ->
            // The active dot widens into a pill.
            Box(
                Modifier
                    .animateContentSize()
                    .height(8.dp)
                    .width(if (i == current) 22.dp else 8.dp)
                    .background(
                        if (i == current) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .35f),
                        CircleShape,
                    ),
            )
        }
    }
}

/**
 * Full-width button with a 56 dp minimum height; the tag lets UI tests find each page's main
 * action.
 */
@Composable
private fun PrimaryButton(text: String, tag: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag(tag),
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Content scrolls in a weighted column, so on small screens the Get started button stays pinned at
 * the bottom instead of scrolling away.
 */
@Composable
private fun WelcomePage(gender: BodyGender, onNext: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .padding(bottom = 24.dp),
    ) {
        Column(
            // Scrollable content above the fixed button.
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
        ) {
            BrandLogo(Modifier.height(54.dp))
            Text(
                stringResource(R.string.slogan),
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            // Demo intensities for the muscle map figure.
            val demo = mapOf(
                Muscle.CHEST to 1.0, Muscle.SHOULDERS to 0.8, Muscle.TRICEPS to 0.6,
                Muscle.QUADRICEPS to 0.9, Muscle.GLUTES to 0.7, Muscle.LATS to 0.5,
                Muscle.BICEPS to 0.4,
            )
            MuscleMap(demo, gender, Modifier.fillMaxWidth().height(170.dp), spacing = 18.dp)
            Column(
                Modifier.padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Feature(
                    Icons.Outlined.Timer,
                    stringResource(R.string.set_by_set),
                    stringResource(R.string.set_by_set_text),
                )
                Feature(
                    Icons.Outlined.SwapHoriz,
                    stringResource(R.string.machine_taken),
                    stringResource(R.string.machine_taken_text),
                )
            }
        }
        // Placed outside the scrolling column so it is always visible.
        PrimaryButton(stringResource(R.string.get_started), "onboardingStart", onNext)
    }
}

/**
 * Icon with a bold title and muted body text beside it; the icon has no content description
 * because the title already says what it means.
 */
@Composable
private fun Feature(icon: ImageVector, title: String, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(28.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The fields write through model.updateSettings as they change, and the settings passed in come
 * back through the data flow, so Continue only moves the pager and saves nothing itself.
 */
@Composable
private fun AboutPage(model: AppModel, settings: AppSettings, onNext: () -> Unit) {
    // imePadding keeps the form and the continue button above the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 24.dp)
            .padding(bottom = 24.dp),
    ) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Gb.itemSpacing),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    stringResource(R.string.about_you),
                    style = MaterialTheme.typography.headlineLarge,
                )
                Text(
                    stringResource(R.string.onboarding_about_text),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            SettingsGroup {
                AboutYouFields(model, settings)
            }
            // Both labels are resolved here, during composition, so the label lambda only picks
            // between plain strings.
            val kilograms = stringResource(R.string.kilograms)
            val pounds = stringResource(R.string.pounds)
            SettingsGroup(title = stringResource(R.string.units)) {
                // Copies the nested weight settings with only the unit changed, leaving the other
                // weight fields as they were.
                SegmentedRow(
                    title = stringResource(R.string.weights_in),
                    selected = settings.weight.unit,
                    options = listOf(WeightUnit.KG, WeightUnit.LB),
                    label = {
                        if (it == WeightUnit.KG) kilograms
                        else pounds
                    },
                    modifier = Modifier.testTag("onboardingUnits"),
                ) { unit ->
                    model.updateSettings { it.copy(weight = it.weight.copy(unit = unit)) }
                }
            }
        }
        // Keeps a gap between the scrolling form and the Continue button, which stays above the
        // keyboard along with the form.
        Spacer(Modifier.height(12.dp))
        PrimaryButton(stringResource(R.string.continue_), "onboardingContinue", onNext)
    }
}

/**
 * Both actions are passed in: sign-in only sets a flag in Onboarding, which then shows the dialog,
 * and Not now finishes onboarding directly.
 */
@Composable
private fun FriendsPage(onSignIn: () -> Unit, onDone: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .padding(bottom = 24.dp),
    ) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
        ) {
            // Decorative, so it has no content description; the headline below says what the page
            // is about.
            Icon(
                Icons.Filled.Group,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(72.dp),
            )
            Text(
                stringResource(R.string.train_with_friends),
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(R.string.train_with_friends_text),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Only opens the dialog; onboarding finishes after the dialog closes, and only if the user
        // is signed in by then.
        PrimaryButton(stringResource(R.string.sign_in), "onboardingSignIn", onSignIn)
        // Secondary action with a 48 dp minimum touch height; it finishes onboarding without
        // signing in.
        TextButton(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("onboardingNotNow"),
        ) {
            Text(stringResource(R.string.not_now), style = MaterialTheme.typography.bodyLarge)
        }
    }
}
