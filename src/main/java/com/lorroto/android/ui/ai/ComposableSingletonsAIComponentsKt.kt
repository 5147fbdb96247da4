/*
 * Builds composable lambdas once, at object initialization, so callers can reuse the same
 * instances. Each property wraps a composable block with composableLambdaInstance under a fixed
 * integer key, then casts it to a plain function type that takes the Composer and an Int of change
 * flags. Three blocks draw nothing, one draws an edit icon and one draws an undo label.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.lorroto.android.R

/**
 * Needed because the casts to FunctionN types cannot be checked at runtime.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsAIComponentsKt {
  /**
   * Draws nothing, takes no receiver.
   */
  internal val emptyContent: Function2<Composer, Int, Unit> = run {
    val block: @Composable () -> Unit = {}
    composableLambdaInstance(1094130558, false, block) as Function2<Composer, Int, Unit>
  }

  internal val secondEmptyContent: Function2<Composer, Int, Unit> = run {
    val block: @Composable () -> Unit = {}
    composableLambdaInstance(516974466, false, block) as Function2<Composer, Int, Unit>
  }

  /**
   * Same no-op, but with a ColumnScope receiver as the first parameter.
   */
  internal val emptyColumnContent: Function3<ColumnScope, Composer, Int, Unit> = run {
    val block: @Composable ColumnScope.() -> Unit = {}
    composableLambdaInstance(-205270437, false, block) as Function3<ColumnScope, Composer, Int, Unit>
  }

  // Edit icon tinted with the primary color.
  internal val editChangeIcon: Function2<Composer, Int, Unit> = run {
    // The content description comes from a string resource, so screen readers announce the
    // localized text.
    val block: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = stringResource(R.string.ai_edit_change),
        tint = MaterialTheme.colorScheme.primary,
      )
    }
    // The false argument marks this lambda as not tracked by the runtime.
    composableLambdaInstance(-2080951715, false, block) as Function2<Composer, Int, Unit>
  }

  // Bold label of the undo button.
  internal val undoLabel: Function3<RowScope, Composer, Int, Unit> = run {
    val block: @Composable RowScope.() -> Unit = {
      Text(
        text = stringResource(R.string.ai_undo),
        color = MaterialTheme.colorScheme.inversePrimary,
        fontWeight = FontWeight.Bold,
      )
    }
    // The cast puts the RowScope receiver first, then the Composer and Int.
    composableLambdaInstance(-298399721, false, block) as Function3<RowScope, Composer, Int, Unit>
  }
}
