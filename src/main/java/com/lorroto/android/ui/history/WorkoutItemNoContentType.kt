package com.lorroto.android.ui.history

// Content type used for every workout row: none.
internal object WorkoutItemNoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
