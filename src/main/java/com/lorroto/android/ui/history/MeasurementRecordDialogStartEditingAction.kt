/*
 * Packs the inputs for entering edit mode into a no-argument callback that calls
 * measurementRecordDialogStartEditing. The draft, original and invalid collections, the epoch
 * counters and the editing flag are snapshot state, so that call can change what the dialog shows.
 * entries and unit are fixed when the instance is built.
 */
package com.lorroto.android.ui.history

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.MeasurementSite
import com.lorroto.core.WeightUnit

internal class MeasurementRecordDialogStartEditingAction(
    private val draft: SnapshotStateMap<MeasurementSite, Double?>,
    private val original: SnapshotStateMap<MeasurementSite, Double?>,
    private val invalid: SnapshotStateList<MeasurementSite>,
    private val entries: List<BodyMeasurement>,
    private val unit: WeightUnit,
    private val dayEpoch: MutableLongState,
    private val draftEpoch: MutableLongState,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Here dayEpoch is passed before draftEpoch, the reverse of the save action's order. Both are
     * MutableLongState, so a swap would go unnoticed by the compiler.
     */
    override fun invoke() =
        measurementRecordDialogStartEditing(
            draft,
            original,
            invalid,
            entries,
            unit,
            dayEpoch,
            draftEpoch,
            editing,
        )
}
