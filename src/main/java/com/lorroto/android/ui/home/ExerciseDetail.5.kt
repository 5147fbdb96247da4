package com.lorroto.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorroto.android.R
import com.lorroto.android.ui.common.BodyColors
import com.lorroto.android.ui.common.Gb
import com.lorroto.core.Muscle

@Composable
private fun MuscleBadges(primary: List<Muscle>, secondary: List<Muscle>, weights: Map<Muscle, Double>?, primaryTitle: String, modifier: Modifier) {
    // One titled block of badges; shade is the fallback heat when a muscle has no weight.
    @Composable
    fun group(title: String, muscles: List<Muscle>, shade: Double) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
            // Uppercasing uses the current locale, so casing follows that language's rules.
            Text(
                text = title.uppercase(currentLocale()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                muscles.forEach { m ->
                    Surface(shape = CircleShape, color = Gb.card2()) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A weight from the map wins over the group's shade. When the map is
                            // null or has no entry for this muscle, the dot uses the shade, so
                            // with weights = {Chest: 0.3}, Chest shows 0.3 and every other primary
                            // muscle shows 1.0.
                            val heat = weights?.get(m) ?: shade
                            Box(Modifier.size(8.dp).background(BodyColors.heat(heat), CircleShape))
                            // Text colour follows the group's shade, not the heat, so primary
                            // names stay onSurface even when their weight is low.
                            Text(
                                m.displayName,
                                color = if (shade == 1.0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
        }
    }

    // Merging descendants makes accessibility services read every title and badge as one node.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {}.testTag("muscleBadges"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.End
    ) {
        // The primary group is always drawn, showing just its title when the list is empty.
        group(title = primaryTitle, muscles = primary, shade = 1.0)
        // An empty secondary list drops the whole group, title included.
        if (secondary.isNotEmpty()) {
            group(title = stringResource(R.string.secondary), muscles = secondary, shade = 0.4)
        }
    }
}
