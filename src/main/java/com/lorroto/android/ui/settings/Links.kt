package com.lorroto.android.ui.settings

/** External pages the app links to. */
object Links {
    /**
     * Compile-time constants, so call sites get the strings inlined.
     */
    const val TERMS = "https://fitness-app.example/terms"
    const val PRIVACY = "https://fitness-app.example/privacy"
    const val SUPPORT = "https://fitness-app.example/support"
}
