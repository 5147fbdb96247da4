package com.lorroto.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.MuscleDetail
import kotlin.ranges.coerceIn

// The per-muscle breakdown: name + role on one row, with a proportional share bar underneath
// whenever we have a percentage.
@Composable
private fun ColumnScope.MuscleBreakdownContent(muscles: List<MuscleDetail>, allMuscles: List<MuscleDetail>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each entry merges its semantics so the name and role are read out as one item.
        muscles.forEach { detail ->
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) { },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // The weighted name takes the remaining width, keeping the role pinned to the
                    // right edge.
                    Text(
                        text = detail.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = detail.role.displayName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Copied to a local so the null check smart-casts it for the arithmetic below.
                val share = detail.share
                // Relaxation muscles never get a bar, even when they carry a share.
                if (share != null && detail.role != MuscleDetail.Role.RELAX) {
                    // A thin proportional bar filled in the primary colour.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .background(Gb.card2(), CircleShape),
                    ) {
                        // The fill width is the share as a fraction of the track, clamped to 0..1,
                        // so a share of 35 fills 35% and anything above 100 fills the whole bar.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth((share / 100f).coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(MaterialTheme.colorScheme.primary, CircleShape),
                        )
                    }
                }
            }
        }

        // Footnote explaining the role tags, shown only for the criteria in play.
        val caption = when {
            // Relaxation takes precedence, so a relaxation-only exercise still gets its caption.
            allMuscles.any { it.role == MuscleDetail.Role.RELAX } -> stringResource(R.string.relaxation_caption)
            // Captions look at allMuscles rather than this list, so the footnote reflects the
            // whole exercise even when only some muscles are shown.
            allMuscles.any { it.share != null } -> stringResource(R.string.involvement_caption)
            else -> null
        }
        if (caption != null) {
            Text(
                caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
