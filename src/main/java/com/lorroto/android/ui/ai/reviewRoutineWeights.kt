package com.lorroto.android.ui.ai

import com.lorroto.android.AppModel
import com.lorroto.core.StoredData
import com.lorroto.core.ai.RoutineChange

/** Review weights for each routine that the found changes belong to; unknown routines are skipped. */
internal fun weightsFor(
    found: LinkedHashMap<String, List<RoutineChange>>,
    keys: Map<String, String>,
    data: StoredData,
    model: AppModel
): Map<String, Map<String, Double>> = found.mapNotNull { (key, value) ->
    keys[key]?.let { id -> data.routines.firstOrNull { it.id == id } }?.let { routine ->
        key to reviewWeights(model, value, routine)
    }
}.toMap()
