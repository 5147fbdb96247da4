/*
 * Keeps the import screen's fixed Compose content as lambdas stored once in an object, so every
 * use passes the same instance instead of building a new lambda. None of them take parameters.
 * They read string resources and theme colors only when composed, so they follow locale and theme
 * changes.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Looks3
import androidx.compose.material.icons.outlined.LooksOne
import androidx.compose.material.icons.outlined.LooksTwo
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lorroto.android.R

/**
 * Composable singletons for ImportScreen.
 */
internal object ComposableSingletonsImportScreenKt {
  /**
   * Needs a ColumnScope receiver, so it must be placed inside a Column. It calls Step three times
   * in order, pairing each export string with the LooksOne, LooksTwo and Looks3 icon. Reordering
   * the calls means swapping the icons too.
   */
  internal val exportStepsContent: @Composable ColumnScope.() -> Unit = {
    Step(                                stringResource(R.string.export_step_hevy),                                Icons.Outlined.LooksOne            )
    Step(                                stringResource(R.string.export_step_strong),                                Icons.Outlined.LooksTwo            )
    Step(                                stringResource(R.string.export_step_save),                                Icons.Outlined.Looks3            )
  }

  internal val chooseCsvFileLabel: @Composable () -> Unit = {          Text(stringResource(R.string.choose_csv_file))
  }

  /**
   * With a null contentDescription, accessibility services treat the icon as decorative. The
   * onSurfaceVariant tint is read from the theme at composition.
   */
  internal val fileIcon: @Composable () -> Unit = {          Icon(imageVector = Icons.AutoMirrored.Outlined.NoteAdd, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * Styled the same way as fileIcon, with a folder image instead.
   */
  internal val folderIcon: @Composable () -> Unit = {          Icon(imageVector = Icons.Outlined.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * The LazyItemScope receiver means it is used as a lazy list item. With no progress value given,
   * the bar runs indeterminate across the full width.
   */
  internal val workingProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val chooseExerciseLabel: @Composable () -> Unit = {          Text(stringResource(R.string.choose_exercise))
  }

  internal val keepNameLabel: @Composable () -> Unit = {          Text(stringResource(R.string.keep_name))
  }

  /**
   * Unlike the onboarding skipLabel, it has no receiver and uses default text styling.
   */
  internal val skipLabel: @Composable () -> Unit = {          Text(stringResource(R.string.skip))
  }
}
