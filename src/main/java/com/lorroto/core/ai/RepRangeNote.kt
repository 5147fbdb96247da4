package com.lorroto.core.ai

import com.lorroto.core.t
import com.lorroto.core.tp

/**
 * Keeps a note's leading rep-range stamp in step with a new rep range.
 *
 * [replacing] checks the note's leading text against the stamp for the old range and only rewrites it
 * when they agree; otherwise it falls back to an English rep-range prefix, and a note with neither comes
 * back unchanged.
 */
object RepRangeNote {

    /**
     * Anchored at the start. It matches a count or an en dash range followed by "reps", so a
     * singular "1 rep" never matches.
     */
    private val english = Regex("""^\d+(–\d+)? reps""")

    /** The stamp for a rep range; a single count when [low] is not below [high]. */
    fun text(low: Int, high: Int): String =
        if (low >= high) tp(low, "%1\$d rep", "%1\$d reps", low)
        else t("%1\$d–%2\$d reps", low, high)

    /** The note with [old]'s stamp replaced by [low]..[high]'s, or the note unchanged when it has no leading rep-range stamp to replace. */
    fun replacing(note: String, old: Pair<Int, Int>?, low: Int, high: Int): String {
        if (old != null) {
            // The old stamp is built the same way as the new one.
            val oldText = text(old.first, old.second)
            // Only the stamp's own length is dropped, so any text after it is kept unchanged.
            if (note.startsWith(oldText)) return text(low, high) + note.drop(oldText.length)
        }
        // No match for the old stamp: replace only a leading English rep-range prefix, if there is one.
        return english.find(note)?.let { text(low, high) + note.drop(it.range.last + 1) } ?: note
    }
}
