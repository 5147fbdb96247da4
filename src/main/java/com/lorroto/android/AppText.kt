package com.lorroto.android

import android.content.Context

/**
 * String lookups for code without a composable in reach.
 *
 * The context is set once by the application.
 */
object AppText {
    /**
     * Reading it before the application sets it throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Without args the string is not formatted, so a literal % survives.
     */
    fun string(id: Int, vararg args: Any): String =
        if (args.isEmpty()) context.resources.getString(id)
        else context.resources.getString(id, *args)

    fun plural(id: Int, count: Int, vararg args: Any): String =
        context.resources.getQuantityString(id, count, *args)
}
