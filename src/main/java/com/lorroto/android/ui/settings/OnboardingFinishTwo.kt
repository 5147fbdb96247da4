/*
 * Wraps finish with the model into a reusable no-argument callback.
 */
package com.lorroto.android.ui.settings

import com.lorroto.android.AppModel

internal fun onboardingFinishTwo(model: AppModel, finish: (AppModel) -> Unit): () -> Unit = { finish(model) }
