/*
 * Hands fitting of the body-shape card to the Context extension fit.
 */
package com.lorroto.android.ui.history

import android.content.Context
import com.lorroto.core.BodyComparison
import com.lorroto.core.BodyProportions

/**
 * A null context throws NullPointerException at the !! before fit runs.
 */
internal fun fitBodyShapeCard(
    context: Context?,
    key: String,
    comparison: BodyComparison,
    proportions: BodyProportions,
): FittedShape? = context!!.fit(key, comparison, proportions)
