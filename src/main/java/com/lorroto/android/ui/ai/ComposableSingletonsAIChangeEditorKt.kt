package com.lorroto.android.ui.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import com.lorroto.android.R

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsAIChangeEditorKt {
  // Label of the save button.
  internal val saveLabel: Function3<RowScope, Composer, Int, Unit> = run {
    val block: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.save))
    }
    // The cast exposes the RowScope receiver, Composer and change-flags Int as plain parameters.
    composableLambdaInstance(-189707576, false, block) as Function3<RowScope, Composer, Int, Unit>
  }
}
