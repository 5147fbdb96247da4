/*
 * A no-argument callback that hands its dismiss callback and job holder to close.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class CloseReviewAction(
    private val onDismiss: () -> Unit,
    private val job: MutableState<Job?>
) : () -> Unit {
    override fun invoke() = close(onDismiss, job)
}
