package com.lorroto.android.ui.ai

import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.StoredData
import com.lorroto.core.ai.RoutineChange

/** Review weights for each routine that the found changes belong to; unknown routines are skipped. */
private fun reviewRoutineWeights(
    found: LinkedHashMap<String, List<RoutineChange>>,
    keys: MutableState<Map<String, String>>,
    data: StoredData,
    model: AppModel
): Map<String, Map<String, Double>> = found.mapNotNull { (key, value) ->
    routine(keys, data, key)?.let { routine ->
        key to reviewWeights(model, value, routine)
    }
}.toMap()
