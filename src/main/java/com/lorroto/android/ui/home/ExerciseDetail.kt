package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator
import com.lorroto.android.ui.common.EmptyState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseDetailRouteScreen(
    model: AppModel,
    nav: Navigator,
    exerciseId: String,
    routineId: String? = null,
    routineExerciseId: String? = null,
) {
    // Nothing is drawn until the model's data has loaded; a null value ends composition here,
    // without the scaffold or top bar.
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    // The lookup can return null for an id no longer in the library, which shows the "not found"
    // state below.
    val exercise = model.exercise(exerciseId)
    // The bar stays pinned; the nested scroll connection on the Scaffold lets it react to content
    // scrolling.
    val scroll = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text(exercise?.name ?: stringResource(R.string.exercise), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = nav::back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.back)) } },
                scrollBehavior = scroll,
            )
        },
    ) { padding ->
        if (exercise == null) {
            // The scaffold padding keeps the empty state clear of the top bar.
            EmptyState(Icons.AutoMirrored.Outlined.HelpOutline, stringResource(R.string.exercise_not_found), stringResource(R.string.exercise_removed_from_library), Modifier.padding(padding))
        } else {
            ExerciseDetailContent(
                model,
                data,
                exercise,
                { model.requirePro(it) },
                Modifier.padding(padding),
                routineId,
                routineExerciseId,
            )
        }
    }
}

/** 全屏弹层中查看动作详情（无导航上下文） */
@Composable
fun ExerciseDetailsDialogContent(model: AppModel, exerciseId: String, onDismiss: () -> Unit, actionLabel: String?, onAction: (() -> Unit)?) {
    val data = model.data.collectAsStateWithLifecycle().value ?: return
    val exercise = model.exercise(exerciseId)
    // Unlike the route screen, this uses rememberLocalPro() as the Pro gate and passes no routine
    // ids, so the content has no routine context.
    val requirePro = rememberLocalPro()
    FullScreenDialog(onDismiss) {
        // Width is capped at 720dp only on tablet layouts.
        AppWindowCard(title = stringResource(R.string.exercise), onRequestDismiss = onDismiss, maxWidth = if (useTabletLayout()) 720.dp else null) {
            if (exercise == null) {
                EmptyState(Icons.AutoMirrored.Outlined.HelpOutline, stringResource(R.string.exercise_not_found), stringResource(R.string.exercise_removed_from_library))
            } else {
                AppWindowContent {
                    AppWindowHeaderCard(
                        title = stringResource(R.string.exercise),
                        subtitle = exercise.name,
                    ) {
                        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close)) }
                        // The action button appears only when both a label and a callback are
                        // given; either one alone shows no button.
                        if (actionLabel != null && onAction != null) {
                            Button(onClick = onAction) { Text(actionLabel) }
                        }
                    }
                    ExerciseDetailContent(model, data, exercise, requirePro)
                }
            }
        }
    }
}

private const val SECONDARY_SHADE = 0.4

private val RoundedCornerShapeTile = RoundedCornerShape(18.dp)
