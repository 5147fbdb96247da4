/*
 * Wraps the navigator's back call in a reusable no-argument callback.
 */
package com.lorroto.android.ui.settings

import com.lorroto.android.ui.Navigator

internal fun settingsBack(navigator: Navigator): () -> Unit = { navigator.back() }
