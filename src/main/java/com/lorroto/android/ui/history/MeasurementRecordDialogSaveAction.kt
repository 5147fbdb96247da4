/*
 * Packs the record dialog's save inputs into a no-argument callback that forwards them to
 * measurementRecordDialogSave each time it runs. The snapshot maps, epoch counters and editing
 * flag are live state holders, so each call sees their current contents. entries, stored, day,
 * draftDay and unit are fixed when the instance is built, so a new instance is needed for the call
 * to see new values.
 */
package com.lorroto.android.ui.history

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorroto.android.AppModel
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.MeasurementSite
import com.lorroto.core.StoredData
import com.lorroto.core.WeightUnit
import java.time.LocalDate

internal class MeasurementRecordDialogSaveAction(
    private val draft: SnapshotStateMap<MeasurementSite, Double?>,
    private val model: AppModel,
    private val entries: List<BodyMeasurement>,
    private val stored: StoredData,
    private val day: LocalDate,
    private val draftDay: LocalDate,
    private val unit: WeightUnit,
    private val original: SnapshotStateMap<MeasurementSite, Double?>,
    private val draftEpoch: MutableLongState,
    private val dayEpoch: MutableLongState,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Several parameters share a type (two maps, two dates, two epoch counters). Swapping them
     * here would still compile but would pass the wrong values.
     */
    override fun invoke() = measurementRecordDialogSave(
        draft,
        model,
        entries,
        stored,
        day,
        draftDay,
        unit,
        original,
        draftEpoch,
        dayEpoch,
        editing,
    )
}
