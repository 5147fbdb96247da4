package com.lorroto.android

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * The app's language selection.
 *
 * Android 13 and up keep it themselves through [LocaleManager], while older
 * phones persist it here and switch through [LorrotoApplication.applyLanguage]
 * plus one recreate. Either way, an empty tag means the system language.
 */
object AppLanguage {

    private const val PREFS = "lorroto.language"
    private const val TAG = "tag"
    /**
     * TIRAMISU is Android 13, where LocaleManager keeps the per-app language.
     */
    private val usesSystem = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun current(context: Context): String = when {
        // Only the first app locale's language is reported; an empty list gives "", meaning the
        // system language.
        usesSystem ->
            context.getSystemService(LocaleManager::class.java)!!
                .applicationLocales.takeIf { !it.isEmpty }?.get(0)?.language.orEmpty()
        else -> context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(TAG, "").orEmpty()
    }

    /** Switches to [tag]; the current tag is a no-op. */
    fun set(activity: Activity, tag: String) {
        // Returning early avoids a needless recreate when nothing changes.
        if (tag == current(activity)) return
        if (usesSystem) {
            activity.getSystemService(LocaleManager::class.java)!!.applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            // Stored synchronously before the activity is recreated.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TAG, tag).commit()
            (activity.application as LorrotoApplication).applyLanguage()
            // Recreate so this activity's resources reload in the new language.
            activity.recreate()
        }
    }

    /**
     * Returns a context for [base] in the saved language, or [base] itself when
     * there is no override.
     */
    fun wrap(base: Context): Context {
        val configuration = override(base) ?: return base
        return base.createConfigurationContext(configuration) ?: base
    }

    /**
     * The configuration override for a context, or null under the system language
     * and on Android 13 and up, where the platform applies it.
     */
    fun override(base: Context): Configuration? {
        if (usesSystem) return null
        val tag = current(base)
        if (tag.isEmpty()) return null
        // A copy of the base configuration, so only the locales differ.
        return Configuration(base.resources.configuration).apply {
            setLocales(LocaleList.forLanguageTags(tag))
        }
    }

    /**
     * The locale to use as the default: the current default on Android 13 and up,
     * otherwise the saved language, or the system's first locale when none is saved.
     */
    fun defaultLocale(context: Context): Locale {
        // Resources.getSystem() ignores the app override, so this gives the device language.
        return if (usesSystem) Locale.getDefault()
        else current(context).ifEmpty { null }?.let(Locale::forLanguageTag)
            ?: Resources.getSystem().configuration.locales[0]
    }

    /** The language tags offered for selection. */
    val tags: List<String> = listOf("en", "tr")
}
