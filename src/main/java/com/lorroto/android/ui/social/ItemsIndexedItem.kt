/*
 * Renders one exercise summary from a workout snapshot as a card in a lazy list. The card shows
 * the exercise name as a title. Each of its sets becomes a row with a round badge and the set
 * values, shown in the given weight unit.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorroto.android.ui.common.Gb
import com.lorroto.android.ui.common.GbCard
import com.lorroto.core.SetType
import com.lorroto.core.WeightUnit
import com.lorroto.core.social.WorkoutSnapshot

internal class ItemsIndexedItem(
    private val items: List<*>,
    private val unit: WeightUnit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws unless the items list holds only ExerciseSummary values.
        val exercise = items[index] as WorkoutSnapshot.ExerciseSummary
        GbCard {
            Text(exercise.name, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Warmup sets get a badge; working sets are numbered in order.
            var workingNumber = 0
            // Each row merges its descendants' semantics, so accessibility services read the badge
            // and the values as one element.
            exercise.sets.forEach { s ->
                val warmup = s.type == SetType.WARMUP
                // For sets warmup, working, warmup, working, the badges read the warmup label, 1,
                // the warmup label, 2.
                if (!warmup) workingNumber++
                Row(
                    modifier = Modifier
                        .heightIn(min = 32.dp)
                        .semantics(mergeDescendants = true) {},
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The same color fills the circle at 15% alpha and colors the badge text.
                    val badgeColor = if (warmup) Gb.warmupContent() else MaterialTheme.colorScheme.onSurfaceVariant
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(badgeColor.copy(alpha = 0.15f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (warmup) SetType.WARMUP.shortLabel else workingNumber.toString(),
                            style = MaterialTheme.typography.labelSmall,
                            color = badgeColor,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // SocialFmt formats the values in the card's unit, using the number style at
                    // normal weight.
                    Text(
                        SocialFmt.setValues(s, unit),
                        style = Gb.number(MaterialTheme.typography.bodyMedium).copy(fontWeight = FontWeight.Normal),
                    )
                }
            }
        }
    }
}
