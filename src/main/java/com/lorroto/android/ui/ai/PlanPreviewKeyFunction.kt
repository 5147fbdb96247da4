package com.lorroto.android.ui.ai

import com.lorroto.core.RoutineBlock

/** Key for the preview item at [index], as given by [key] for that block. */
internal fun planPreviewKey(key: (Int, RoutineBlock) -> Any, items: List<RoutineBlock>, index: Int): Any {
    // The index must lie within items; otherwise the lookup throws.
    return key(index, items[index])
}
