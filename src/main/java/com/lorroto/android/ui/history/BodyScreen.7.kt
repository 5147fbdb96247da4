package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.AppModel
import com.lorroto.android.ProFeature
import com.lorroto.android.R
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.ProBadge
import com.lorroto.core.BodyMeasurement

/**
 * A single delete reuses the list-based delete with a one-element list.
 */
private fun deleteMeasurement(model: AppModel, measurement: BodyMeasurement) {
    deleteMeasurements(model, listOf(measurement.id))
}

@Composable
private fun OlderMeasurementsRow(model: AppModel, count: Int) {
    // Keyed on model, so the click lambda keeps its identity across recompositions and changes
    // only when the model does.
    val openPaywall = remember(model) { { model.requirePro(ProFeature.HISTORY) } }
    GbCard(modifier = Modifier.testTag("olderMeasurementsPro"), onClick = openPaywall) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = null,
                tint = accentText(),
            )
            // weight(1f) gives the text the spare width, which pushes ProBadge to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // count is passed twice: once to choose the plural form, once as the format
                // argument that fills the number.
                Text(
                    pluralStringResource(R.plurals.n_older_measurements, count, count),
                    style = MaterialTheme.typography.titleMedium,
                )
                // 2L fills the string's single format placeholder.
                Text(
                    stringResource(
                        R.string.free_shows_last_x_months,
                        2L,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            ProBadge()
        }
    }
}
