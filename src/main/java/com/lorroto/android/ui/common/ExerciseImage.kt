package com.lorroto.android.ui.common

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.lorroto.android.AppModel
import com.lorroto.core.Exercise

import kotlinx.coroutines.delay

/**
 * A compact exercise image: cycles between the first two frames of the movement
 * when animated. Falls back to a tinted icon when the library has no image.
 */
@Composable
fun ExerciseImage(
    model: AppModel, exerciseId: String,
    size: Dp = 52.dp, cornerRadius: Dp = 12.dp, animated: Boolean = false
) {
    val exercise = model.exercise(exerciseId)
    // Recomputed only when the looked-up exercise changes. An unknown id or a library with no URLs
    // both give an empty list, which selects the icon branch.
    val images = remember(exercise) { exercise?.let { model.library.imageUrls(it) } ?: emptyList() }
    // Keyed on the exercise, so a new exercise starts on its first frame.
    var frame by remember(exerciseId) { mutableStateOf(false) }

    // Accent for the icon tint and the placeholder gradient start.
    val accent = MaterialTheme.colorScheme.primary
    // Ping-pong between the start (0) and end (1) frame of the demo.
    if (animated && images.size > 1) {
        // Keyed on exerciseId, so the loop restarts for a new exercise. It is cancelled when
        // animated turns false or fewer than two images remain, because the effect leaves
        // composition.
        LaunchedEffect(exerciseId) {
            // Each frame shows for 1200 ms, so one full start-to-end-and-back cycle takes 2400 ms.
            while (true) { delay(1200); frame = !frame }
        }
    }

    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = Modifier.size(size)
            .clip(shape)
            // Tinted gradient as a placeholder; a flat card2 fill when there's an image.
            .background(
                if (images.isEmpty()) Brush.linearGradient(listOf(accent.copy(alpha = 0.22f), Gb.card2()))
                else Brush.linearGradient(listOf(Gb.card2(), Gb.card2()))
            ),
        contentAlignment = Alignment.Center
    ) {
        if (images.isEmpty()) {
            // The icon takes 42% of the box, e.g. about 21.8 dp for the default 52 dp.
            Icon(symbol(exercise), null, Modifier.size(size * 0.42f), tint = accent)
        } else {
            val url = if (frame) images[1] else images[0]
            // The target is the URL itself, so each toggle fades between the two images.
            Crossfade(targetState = url, label = "exercise frame") { url ->
                AsyncImage(url, null, Modifier.size(size), contentScale = ContentScale.Crop)
            }
        }
    }
}

/**
 * An unknown exercise gets the same icon as any category other than cardio or stretching.
 */
private fun symbol(exercise: Exercise?): ImageVector = when {
    exercise == null -> Icons.Default.FitnessCenter
    exercise.category == Exercise.Category.CARDIO -> Icons.Default.DirectionsRun
    exercise.category == Exercise.Category.STRETCHING -> Icons.Default.SelfImprovement
    else -> Icons.Default.FitnessCenter
}
