/*
 * Looks up an Android resource id by a key built from the core's English text, with plural keys
 * joining the one and other forms, e.g. "item|items". It then formats that resource with the
 * arguments.
 */
package com.lorroto.android

import android.content.Context
import com.lorroto.core.CoreStrings

/**
 * Resolves the core strings listed in [coreStringIds] and [corePluralIds]
 * through Android resources, falling back to the core's English text.
 */
class AndroidCoreText(private val app: Context) : CoreStrings.Resolver {

    override fun text(context: String?, english: String, args: Array<out Any?>): String {
        // A non-null context is prefixed with a bar, so "menu" and "Open" become "menu|Open". A
        // null context uses the bare English text as the key.
        val id = getCoreStringIds()[if (context == null) english else "$context|$english"]
        return if (id != null) {
            // With no arguments the resource is returned without formatting, so a literal percent
            // sign in it stays as written.
            if (args.isEmpty()) app.resources.getString(id) else app.resources.getString(id, *args)
        } else {
            CoreStrings.English.text(context, english, args)
        }
    }

    override fun plural(one: String, other: String, count: Int, args: Array<out Any?>): String {
        val id = getCorePluralIds()["$one|$other"]
        return if (id != null) {
            app.resources.getQuantityString(id, count, *args)
        } else {
            CoreStrings.English.plural(one, other, count, args)
        }
    }
}
