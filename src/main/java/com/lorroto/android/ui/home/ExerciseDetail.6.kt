package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.ui.common.GbCard
import com.lorroto.android.ui.common.SectionHeader
import com.lorroto.core.MuscleDetail

// Lists the muscles in a card, highest share first; a missing share counts as 0.
@Composable
private fun MuscleBreakdown(muscles: List<MuscleDetail>) {
    // The sort is stable, so muscles with equal shares keep their input order.
    val sorted = muscles.sortedByDescending { it.share ?: 0 }
    SectionHeader(stringResource(R.string.muscle_breakdown))
    GbCard(modifier = Modifier.testTag("muscleBreakdown")) {
        sorted.forEachIndexed { idx, m ->
            val share = m.share ?: 0
            val role = when {
                // The antagonist check comes first, so an antagonist is never labelled as target
                // even with a share of 60 or more.
                m.kind == "Antagonist" -> stringResource(R.string.role_antagonist)
                share >= 60 -> stringResource(R.string.role_target)
                else -> stringResource(R.string.role_synergist)
            }
            val note = if (m.kind == "Antagonist") stringResource(R.string.muscle_antagonist_note) else ""
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the name column take the leftover width, which keeps the
                // percentage at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(m.name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        if (m.kind == "Antagonist") note else role,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text("$share%", fontWeight = FontWeight.SemiBold)
            }
            // Dividers go only between rows, never after the last one. An empty list leaves the
            // card with no rows.
            if (idx != sorted.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
