/*
 * Lists the six block actions; declaration order fixes each constant's ordinal.
 */
package com.lorroto.android.ui.home

internal enum class BlockAction {
    REPLACE,
    SUPERSET,
    UP,
    DOWN,
    SPLIT,
    REMOVE
}
