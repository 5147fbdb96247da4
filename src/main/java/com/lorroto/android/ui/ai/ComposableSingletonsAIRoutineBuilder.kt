/*
 * Each composable lambda is created once, when this object is initialized, and reused as slot
 * content instead of being rebuilt on recomposition. Every lambda reads its text through
 * stringResource during composition, so it follows the current locale.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorroto.android.R

// Cached composable lambdas that capture no state
internal object ComposableSingletonsAIRoutineBuilder {
    @JvmField
val backLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.back)
    )
}


    /**
     * Unlike the other labels, this one sets titleSmall explicitly rather than inheriting the
     * slot's text style.
     */
    @JvmField
val nextLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        stringResource(R.string.next),
        style = MaterialTheme.typography.titleSmall
    )
}


    @JvmField
val adjustProgressionLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.ai_adjust_progression)
    )
}


    /**
     * This lambda and the next have no receiver, so they fit plain slot parameters such as a
     * dialog's title and text.
     */
    @JvmField
val confirmProgressionTitle: @Composable (() -> Unit) = {
    Text(
        text = stringResource(R.string.ai_confirm_progression_title)
    )
}


    @JvmField
val confirmProgressionText: @Composable (() -> Unit) = {
    Text(
        text = stringResource(R.string.ai_confirm_progression_text)
    )
}


    @JvmField
val confirmProgressionLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.ai_confirm_progression)
    )
}


    @JvmField
val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.cancel)
    )
}


    @JvmField
val editProgressionLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.ai_edit_progression)
    )
}


    /**
     * The LazyItemScope receiver lets this be passed directly as item content in a lazy list.
     */
    @JvmField
val planFootnote: @Composable (LazyItemScope.() -> Unit) = {
    AIFootnote(
        stringResource(R.string.ai_plan_footnote)
    )
}


    @JvmField
val doneLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.done)
    )
}
}
