/*
 * Orders muscles alphabetically by display name, using String's case-sensitive natural ordering.
 */
package com.lorroto.android.ui.ai

import com.lorroto.core.Muscle

private class MuscleDisplayNameComparator : Comparator<Muscle> {
    override fun compare(a: Muscle, b: Muscle): Int {
        return a.displayName.compareTo(other = b.displayName)
    }
}
