package com.lorroto.android.ui.history

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorroto.android.AppModel
import com.lorroto.core.BodyMeasurement
import com.lorroto.core.MeasurementSite

/**
 * Only the ids are passed on; an empty list still calls deleteMeasurements.
 */
private fun deleteRecordedMeasurements(model: AppModel, measurements: List<BodyMeasurement>) {
    model.deleteMeasurements(measurements.map { it.id })
}

// Stores entered values keyed by the site's raw value; unknown sites are dropped on restore.
private val siteValuesSaver = Saver<SnapshotStateMap<MeasurementSite, Double>, HashMap<String, Double>>(
    save = { map -> HashMap(map.mapKeys { it.key.rawValue }) },
    restore = { saved ->
        mutableStateMapOf<MeasurementSite, Double>().apply {
            // Each key is matched by linear search over the current entries; if two sites shared a
            // raw value, the first one listed would receive the value.
            saved.forEach { (k, v) ->
                MeasurementSite.entries.find { it.rawValue == k }?.let { put(it, v) }
            }
        }
    }
)

// Stores the selected sites as raw values; unknown sites are dropped on restore.
private val siteListSaver = Saver<SnapshotStateList<MeasurementSite>, ArrayList<String>>(
    save = { ArrayList(it.map { s -> s.rawValue }) },
    restore = { saved ->
        mutableStateListOf<MeasurementSite>().apply {
            // Saved order is kept, and a raw value saved twice is restored twice, since nothing
            // removes duplicates here.
            addAll(saved.mapNotNull { rawValue -> MeasurementSite.entries.find { it.rawValue == rawValue } })
        }
    }
)
