/*
 * Keeps the dialog's fixed text pieces as composable lambdas stored in fields of one object, so
 * each lambda is created once and the same instance is returned on every access.
 */
package com.lorroto.android.ui.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorroto.android.R

// Shared composable lambdas used by the routine review dialog.
internal object ComposableSingletonsRoutineReviewDialog {
  /**
   * The LazyItemScope receiver fits a lazy list item slot; padding applies only at start and top.
   */
  internal val suggestedChangesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.ai_suggested_changes),
      modifier = Modifier.padding(start = 4.dp, top = 8.dp),
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleLarge,
    )
  }

  internal val suggestionsFootnote: @Composable LazyItemScope.() -> Unit = {
    AIFootnote(text = stringResource(R.string.ai_suggestions_can_be_wrong))
  }

  /**
   * Unlike the other fields it has no receiver, so it fits a plain composable slot.
   */
  internal val undoUpdateAfterText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ai_undo_update_after))
  }

  /**
   * The RowScope receiver fits slots such as Material3 button content.
   */
  internal val saveAsNewRoutineLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ai_save_as_new_routine))
  }

  /**
   * Uses the shared cancel string rather than an AI-specific one.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }
}
