package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.common.EmptyState
import com.lorroto.core.Exercise
import com.lorroto.core.ProFeature
import com.lorroto.core.StoredData

// Dialog wrapper that lays out the top bar, the optional use button and the exercise body.
@Composable
fun ExerciseDetailsDialogContent(
    exercise: Exercise?,
    useLabel: String? = null,
    onUse: (() -> Unit)? = null,
    onClose: () -> Unit,
    model: AppModel,
    data: StoredData,
    onProFeature: (ProFeature) -> Boolean,
) {
    Scaffold(
        topBar = {
            DialogTopBar(
                exercise?.name ?: stringResource(R.string.exercise),
                onClose,
                stringResource(R.string.close),
            )
        },
        bottomBar = {
            if (useLabel != null) {
                // The Surface spans the button's padding, including the navigation-bar inset, so
                // that strip is filled with the background colour.
                Surface(color = MaterialTheme.colorScheme.background) {
                    // The bar appears whenever useLabel is set, but the button is enabled only
                    // when onUse is also given, so a label without a callback shows a disabled
                    // button.
                    Button(
                        onClick = { onUse?.invoke() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .height(52.dp)
                            .testTag("useExercise"),
                        enabled = onUse != null,
                    ) {
                        Text(useLabel)
                    }
                }
            }
        },
    ) {
        // A null exercise shows the not-found state rather than the body; the top bar then falls
        // back to the generic exercise title.
        if (exercise == null) {
            EmptyState(
                Icons.AutoMirrored.Outlined.HelpOutline,
                stringResource(R.string.exercise_not_found),
                stringResource(R.string.exercise_removed_from_library),
                Modifier.padding(it),
            )
        } else {
            // Scaffold padding keeps the body clear of both bars.
            ExerciseDetailContent(
                model,
                data,
                exercise,
                onProFeature,
                Modifier.padding(it),
            )
        }
    }
}
