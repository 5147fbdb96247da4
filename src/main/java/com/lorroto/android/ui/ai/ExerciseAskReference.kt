/*
 * Bundles the thirteen values that ask takes into one object that is itself a no-argument
 * function, so it can be handed to anything expecting a () -> Unit. Every invocation forwards
 * exactly the same stored references, in the same order.
 */
package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.core.Equipment
import com.lorroto.core.StoredData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Callback that runs `ask` with the dialog's captured state.
private class ExerciseAskReference(
    private val requirePro: (ProFeature) -> Boolean,
    private val exerciseId: String,
    private val target: Target,
    private val data: StoredData,
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val question: MutableState<String>,
    private val equipment: MutableState<Set<Equipment>>,
    private val exchanges: MutableState<List<Exchange>>,
    private val failure: MutableState<String?>,
    private val signInNeeded: MutableState<Boolean>,
    private val job: MutableState<Job?>,
) : () -> Unit {
    /**
     * The MutableState holders are passed as themselves, not their current values, so each call
     * sees whatever they hold at that moment.
     */
    override fun invoke() {
        ask(requirePro, exerciseId, target, data, model, scope, loading, question, equipment, exchanges, failure, signInNeeded, job)
    }
}
