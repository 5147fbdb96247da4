package com.lorroto.android.ui.home

import com.lorroto.core.Muscle

import java.util.Comparator

internal class MuscleDisplayNameOrder(private val previous: Comparator<Muscle>) : Comparator<Muscle> {
    override fun compare(a: Muscle, b: Muscle): Int {
        val byGroup = previous.compare(a, b)
        // Any nonzero result from previous wins, so names only order muscles the previous
        // comparator ties.
        if (byGroup != 0) return byGroup
        // Ties from the previous ordering fall back to the display name.
        return compareValues(a.displayName, b.displayName)
    }
}
