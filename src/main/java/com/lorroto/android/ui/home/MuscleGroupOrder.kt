/*
 * Sorts muscles by where their group is declared in MuscleGroup, so groups follow enum order.
 */
package com.lorroto.android.ui.home

import com.lorroto.core.Muscle
import com.lorroto.core.MuscleGroup

import java.util.Comparator

internal class MuscleGroupOrder : Comparator<Muscle> {
    override fun compare(a: Muscle, b: Muscle): Int =
        compareValues(MuscleGroup.entries.indexOf(a.group), MuscleGroup.entries.indexOf(b.group))
}
