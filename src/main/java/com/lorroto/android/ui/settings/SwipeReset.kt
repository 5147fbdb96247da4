package com.lorroto.android.ui.settings

import androidx.compose.material3.SwipeToDismissBoxState

/** Animates the row back into place. */
internal suspend fun resetSwipe(swipe: SwipeToDismissBoxState) {
    // Suspends until the row has animated back to its settled position.
    swipe.reset()
}
