/*
 * Maps a list index to the caller's key for that muscle.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.Muscle

class MuscleItemKey(
    private val key: (Muscle) -> Any,
    private val items: List<Muscle>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
