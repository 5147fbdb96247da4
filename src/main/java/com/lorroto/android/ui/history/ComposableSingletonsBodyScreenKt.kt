/*
 * Holds fixed pieces of Compose UI content (section headers, icons and button labels) that
 * body-measurement screens pass into composable slots. Each value is a top-level @JvmField val, so
 * it becomes a static field created once when the class loads, and every screen reuses that one
 * lambda instance. The receiver type shows which slot a lambda fits: LazyItemScope for lazy-list
 * items, RowScope for Material3 button content, and no receiver for icon slots. Text is looked up
 * through stringResource while composing, so it follows the current locale and configuration.
 */
package com.lorroto.android.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Shared composable lambdas for the body measurement screens (section headers, icons and button labels).
@JvmField
internal val measurementsHeader: @Composable LazyItemScope.() -> Unit = @Composable { com.lorroto.android.ui.common.SectionHeader(stringResource(com.lorroto.android.R.string.measurements)) }

/**
 * The LazyItemScope receiver means this is passed as item content inside a lazy list, next to
 * measurementsHeader.
 */
@JvmField
internal val bodyCompositionHeader: @Composable LazyItemScope.() -> Unit = @Composable { com.lorroto.android.ui.common.SectionHeader(stringResource(com.lorroto.android.R.string.body_composition)) }

/**
 * The back string is the icon's content description, so accessibility services read it aloud.
 */
@JvmField
internal val backIconA: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(com.lorroto.android.R.string.back)) }

@JvmField
internal val addIcon: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.Default.Add, stringResource(com.lorroto.android.R.string.add)) }

@JvmField
internal val howToMeasureHeader: @Composable LazyItemScope.() -> Unit = @Composable { com.lorroto.android.ui.common.SectionHeader(stringResource(com.lorroto.android.R.string.how_to_measure)) }

@JvmField
internal val historyHeader: @Composable LazyItemScope.() -> Unit = @Composable { com.lorroto.android.ui.common.SectionHeader(stringResource(com.lorroto.android.R.string.history)) }

/**
 * The cancel string is the content description, so the icon is announced as cancel rather than
 * close.
 */
@JvmField
internal val closeIcon: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.Default.Close, stringResource(com.lorroto.android.R.string.cancel)) }

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
 * straight in as a button label.
 */
@JvmField
internal val skipText: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(stringResource(com.lorroto.android.R.string.skip)) }

/**
 * The formatted 0.5 fills the decrease_by_x format string and is used only as the content
 * description; the minus icon is all that shows.
 */
@JvmField
internal val decreaseByHalfIcon: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.Default.Remove, stringResource(com.lorroto.android.R.string.decrease_by_x, com.lorroto.android.number(0.5))) }

@JvmField
internal val increaseByHalfIcon: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.Default.Add, stringResource(com.lorroto.android.R.string.increase_by_x, com.lorroto.android.number(0.5))) }

/**
 * The label is U+2212, the Unicode minus sign, followed by whatever number(0.1) returns. It pairs
 * with increaseByTenthText, which uses a plain plus sign.
 */
@JvmField
internal val decreaseByTenthText: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text("\u2212" + com.lorroto.android.number(0.1)) }

@JvmField
internal val increaseByTenthText: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text("+" + com.lorroto.android.number(0.1)) }

/**
 * This is identical to backIconA but a separate value. Each top-level value is created once,
 * so callers pass the same instance on every recomposition.
 */
@JvmField
internal val backIconB: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(com.lorroto.android.R.string.back)) }

/**
 * This draws the same as closeIcon, but it is a separate field with its own instance.
 */
@JvmField
internal val measureCloseIcon: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.Default.Close, stringResource(com.lorroto.android.R.string.cancel)) }

@JvmField
internal val byDateBackIcon: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(com.lorroto.android.R.string.back)) }

@JvmField
internal val saveText: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(stringResource(com.lorroto.android.R.string.save)) }

@JvmField
internal val editText: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(stringResource(com.lorroto.android.R.string.edit)) }

@JvmField
internal val addHeader: @Composable LazyItemScope.() -> Unit = @Composable { com.lorroto.android.ui.common.SectionHeader(stringResource(com.lorroto.android.R.string.add)) }

/**
 * A null content description marks the icon as decorative. It is fixed at 18.dp, and its tint is
 * read from accentText() each time the icon composes.
 */
@JvmField
internal val addSiteIcon: @Composable () -> Unit = @Composable { androidx.compose.material3.Icon(Icons.Default.Add, null, androidx.compose.ui.Modifier.size(18.dp), tint = accentText()) }

/**
 * This is only the button label; the delete action belongs to whichever button receives it.
 */
@JvmField
internal val deleteRecordText: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(stringResource(com.lorroto.android.R.string.delete_record)) }
