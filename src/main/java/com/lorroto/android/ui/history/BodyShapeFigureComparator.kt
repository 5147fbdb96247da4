/*
 * Orders figure points from top to bottom by the y of their offset.
 */
package com.lorroto.android.ui.history

import androidx.compose.ui.geometry.Offset

class BodyShapeFigureComparator<T> : Comparator<Pair<T, Offset>> {
    /**
     * Equal y values compare as 0.
     */
    override fun compare(a: Pair<T, Offset>, b: Pair<T, Offset>): Int = compareValues(a.second.y, b.second.y)
}
