/*
 * Bundles the dismiss callback and job holder so a no-argument call passes both to close.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Dismisses the review dialog. */
internal class CloseRoutineReviewAction(
    private val onDismiss: () -> Unit,
    private val job: MutableState<Job?>,
) : () -> Unit {

    override fun invoke() = close(onDismiss, job)
}
