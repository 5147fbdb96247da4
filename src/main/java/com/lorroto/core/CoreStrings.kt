package com.lorroto.core

import java.util.Locale

/**
 * The localization seam for shared strings: each call site keeps its English text, and the platform
 * installs a resolver that turns it into the displayed text.
 */
object CoreStrings {

    /** Turns English text into the displayed text. */
    interface Resolver {
        /** The text for [english], formatted with [args]. */
        fun text(context: String?, english: String, args: Array<out Any?>): String

        /** The one/other text chosen by [count], formatted with [args]. */
        fun plural(one: String, other: String, count: Int, args: Array<out Any?>): String
    }

    /** Returns the English text, formatted. */
    object English : Resolver {
        /**
         * Context is ignored: the English text is shown as written.
         */
        override fun text(context: String?, english: String, args: Array<out Any?>) = format(english, args)
        override fun plural(one: String, other: String, count: Int, args: Array<out Any?>) =
            format(if (count == 1) one else other, args)
    }

    /**
     * Volatile so a resolver installed on one thread is seen by all; English applies until one is
     * installed.
     */
    @Volatile var resolver: Resolver = English

    /** The locale for building translated text (decimal separators via localizedDecimal). */
    @Volatile var locale: Locale = Locale.US

    /** The English override, scoped to the current thread. */
    private val english = ThreadLocal<Boolean>()

    /**
     * Restores the previous flag, so nested calls keep the outer override and leaving restores
     * null rather than false.
     */
    fun <T> inEnglish(block: () -> T): T {
        val previous = english.get()
        english.set(true)
        try { return block() } finally { english.set(previous) }
    }

    /**
     * Only an explicit true selects English; an unset flag (null) uses the installed resolver.
     */
    internal val active: Resolver get() = if (english.get() == true) English else resolver

    /**
     * Inside inEnglish, numbers also use US formatting, so text and separators stay consistent.
     */
    internal val textLocale: Locale get() = if (english.get() == true) Locale.US else locale

    /** Formats [pattern] with [args] in the text locale; returns it unchanged when there are no args. */
    fun format(pattern: String, args: Array<out Any?>): String =
        if (args.isEmpty()) pattern else String.format(textLocale, pattern, *args)
}
