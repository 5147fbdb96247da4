/*
 * Orders measurement sites by ascending sortIndex; sites with equal indexes compare as ties.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.MeasurementSite

private class MeasurementRecordDialogNestedSortComparator : Comparator<MeasurementSite> {
    override fun compare(a: MeasurementSite, b: MeasurementSite): Int = compareValues(a.sortIndex, b.sortIndex)
}
