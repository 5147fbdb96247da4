/*
 * Makes the app's resources follow the language from AppLanguage and keeps the locale in
 * CoreStrings in step with them. applyLanguage swaps the resources that getResources returns, then
 * updates the default Locale and CoreStrings. onCreate runs it before handing this context to
 * AppText and AndroidCoreText, and configuration changes run it again.
 */
package com.lorroto.android

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import com.lorroto.core.CoreStrings
import java.util.Locale

class LorrotoApplication : Application() {
    @Volatile private var localized: Resources? = null

    /**
     * Falls back to the system resources when no override is set.
     */
    override fun getResources(): Resources = localized ?: super.getResources()

    override fun onCreate() {
        super.onCreate()
        applyLanguage()
        AppText.context = this
        CoreStrings.resolver = AndroidCoreText(this)
        updateLocale()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLanguage()
    }

    fun applyLanguage() {
        // A null override clears any earlier localized resources.
        localized = AppLanguage.override(baseContext)?.let { createConfigurationContext(it).resources }
        Locale.setDefault(AppLanguage.defaultLocale(this))
        updateLocale()
    }

    private fun updateLocale() {
        // Takes the first locale from the current resources, so an override also changes
        // CoreStrings.
        CoreStrings.locale = resources.configuration.locales[0]
    }
}
