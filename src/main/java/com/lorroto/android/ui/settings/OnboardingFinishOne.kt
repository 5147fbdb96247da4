/*
 * Builds a no-argument callback that hands the model to finish.
 */
package com.lorroto.android.ui.settings

import com.lorroto.android.AppModel

internal fun onboardingFinishOne(model: AppModel, finish: (AppModel) -> Unit): () -> Unit = { finish(model) }
