package com.lorroto.android.ui.ai

import com.lorroto.core.RoutineBlock

/** Preview items have no content type. */
internal fun planPreviewContentType(items: List<RoutineBlock>, index: Int): Any? {
    // The lookup still throws for an index outside items, as the key function does.
    items[index]
    return null
}
