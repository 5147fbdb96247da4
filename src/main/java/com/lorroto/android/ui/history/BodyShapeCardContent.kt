/*
 * Holds the sixteen values the body-shape card's column content needs and, when invoked with a
 * column scope, composer and change mask, passes all of them to bodyShapeCard in one fixed order.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.lorroto.android.AppModel
import com.lorroto.core.BodyComparison
import com.lorroto.core.WeightUnit
import java.time.Instant

/** Column content of the body-shape card, bound to the values it captures. */
internal class BodyShapeCardContent(
    val firstFlag: Boolean,
    val prefs: HistoryPrefs,
    val firstState: MutableState<*>,
    val model: AppModel,
    val firstInstant: Instant,
    val firstList: List<*>,
    val secondState: MutableState<*>,
    val secondFlag: Boolean,
    val secondInstant: Instant,
    val secondList: List<*>,
    val thirdState: MutableState<*>,
    val shape: FittedShape,
    val comparison: BodyComparison,
    val unit: WeightUnit,
    val firstMap: Map<*, *>,
    val secondMap: Map<*, *>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Every call redraws the card from the same captured values; only scope, composer and changed
     * vary from call to call.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Arguments are positional, so this order must match bodyShapeCard's parameter list:
        // captured values first, then scope, composer and changed.
        bodyShapeCard(
            firstFlag, prefs, firstState, model, firstInstant, firstList, secondState, secondFlag, secondInstant,
            secondList, thirdState, shape, comparison, unit, firstMap, secondMap, scope, composer, changed
        )
    }
}
