/*
 * Maps a list index to the caller's content type for the muscle there.
 */
package com.lorroto.android.ui.history

import com.lorroto.core.Muscle

class MuscleContentType(
    private val contentType: (Muscle) -> Any?,
    private val items: List<Muscle>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
