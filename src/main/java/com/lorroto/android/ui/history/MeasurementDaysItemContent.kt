/*
 * Renders one row of a lazy list of measurement days. It looks up the record by list index, works
 * out whether the day is locked and whether the row is selected, and wraps the row content in
 * SwipeToDelete. The selection, selecting, pendingDelete and open states belong to the caller and
 * are shared by every row, so a change from any row recomposes the others that read them.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.core.FreeTier
import com.lorroto.core.MeasurementRecord
import java.time.Instant

/**
 * Instances act directly as the item lambda for a lazy list, taking the item scope and the row
 * index.
 */
private class MeasurementDaysItemContent(
    private val items: List<MeasurementRecord>,
    private val now: Instant,
    private val pendingDelete: MutableState<MeasurementRecord?>,
    private val selection: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val model: AppModel,
    private val open: MutableState<MeasurementRecord?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index outside it throws rather than rendering an
        // empty row.
        val record = items[index]
        // Days outside the free tier's window are shown locked unless the user has Pro.
        val locked =
            !FreeTier.isMeasurementDayUnlocked(
                record.day.atStartOfDay(zone()).toInstant(),
                LocalPro.current,
                now,
                zone(),
            )
        // Selection is matched by record id, so equal ids count as selected even if the record
        // objects differ.
        val isSelected = record.id in selection.value
        // Keyed on pendingDelete and record, so the same delete action is reused across
        // recompositions until either key changes.
        val onDelete = remember(pendingDelete, record) { MeasurementDayDeleteAction(record, pendingDelete) }
        SwipeToDelete(onDelete) { MeasurementDayRowContent(selecting, selection, isSelected, record, locked, model, open) }
    }
}
