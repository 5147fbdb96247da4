/*
 * Supplies fixed pieces of the routine detail screen as top-level composable values: back and
 * overflow icons, edit, duplicate and delete labels and icons, delete-confirmation button labels,
 * a not-found state and an AI review label. Their types fit three kinds of slot: plain content,
 * content given PaddingValues, and RowScope content. Each reads its text through stringResource
 * while composing. The only outside value any of them reads is localPro, which decides whether the
 * review label shows a pro badge.
 */
package com.lorroto.android.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.R
import com.lorroto.android.localPro
import com.lorroto.android.ui.common.EmptyState
import com.lorroto.android.ui.common.ProBadge

/*
 * Composable lambdas of the routine detail screen that capture nothing,
 * held once so they are not re-created on recomposition.
 */

  internal val RoutineNotFoundTitle: @Composable () -> Unit = @Composable { }

  /**
   * Same icon and content description as RoutineBackIcon; the two are separate values with
   * identical content.
   */
  internal val BackIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.back),
    )
  }

  /**
   * Applies the PaddingValues it is given to the empty state, so the message is laid out inside
   * whatever insets the caller passes.
   */
  internal val RoutineNotFoundContent: @Composable (PaddingValues) -> Unit = @Composable { padding ->
    EmptyState(
      icon = Icons.AutoMirrored.Outlined.HelpOutline,
      title = stringResource(R.string.routine_not_found),
      detail = stringResource(R.string.may_have_been_deleted),
      modifier = Modifier.padding(padding),
    )
  }

  internal val RoutineBackIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.back),
    )
  }

  internal val MoreVertIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.MoreVert,
      contentDescription = stringResource(R.string.more_options),
    )
  }

  internal val EditLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.edit))
  }

  /**
   * A null content description marks the icon as decorative, so accessibility services read
   * nothing for it; the words come from the matching label.
   */
  internal val EditIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = null,
    )
  }

  internal val DuplicateLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.duplicate))
  }

  internal val DuplicateIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.ContentCopy,
      contentDescription = null,
    )
  }

  /**
   * Label and icon both take the error color from the current theme, so delete stands out and
   * follows the active color scheme.
   */
  internal val DeleteLabel: @Composable () -> Unit = @Composable {
    Text(
      text = stringResource(R.string.delete),
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val DeleteIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * The RowScope receiver lets this lambda be passed where row-scoped content is expected, such as
   * a button body.
   */
  internal val ConfirmDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.delete_routine))
  }

  internal val CancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }

  /**
   * Laid out in order: an 18 dp icon, an 8 dp gap and the text.
   */
  internal val ReviewRoutineLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.AutoAwesome,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = stringResource(R.string.review_with_ai))
    // The gap and the badge sit inside one check, so no trailing space is left when the badge is
    // hidden.
    if (!localPro.current) {
      Spacer(modifier = Modifier.width(8.dp))
      ProBadge()
    }
  }
