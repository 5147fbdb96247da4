/*
 * Keeps fixed composable lambdas for the feed screens as single shared instances: each one renders
 * a label, icon, loading row or header and reads nothing but string resources. Since none of them
 * capture state, every caller gets the same object each time. The receiver on each type (BoxScope,
 * LazyItemScope, RowScope) decides which kind of content slot it can be passed to.
 */
package com.lorroto.android.ui.social

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorroto.android.R
import com.lorroto.android.ui.common.SectionHeader

/* Shared composable lambdas used by FeedScreens.kt. */
internal object ComposableSingletonsFeedScreens {

    val tabFeedLabel: @Composable () -> Unit = { Text(stringResource(R.string.tab_feed)) }

    /**
     * The BoxScope receiver lets this be used as the content of a box-shaped slot; the null
     * description marks the group icon as decorative, so accessibility services announce no label.
     */
    val badgedBoxIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Outlined.Group, contentDescription = null)
    }

    /**
     * Meant as a lazy-list item: the box spans the full row width with 16 dp padding, so the
     * spinner sits centred with space around it.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, stringResource(R.string.close))
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, stringResource(R.string.more))
    }

    /**
     * Decorative icon with no accessibility label, so nearby text carries the meaning.
     */
    val saveIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SaveAlt, contentDescription = null)
    }

    val saveAsRoutineText: @Composable () -> Unit = {
        Text(stringResource(R.string.save_as_routine))
    }

    val reportWorkoutText: @Composable () -> Unit = {
        Text(stringResource(R.string.report_workout))
    }

    val reportIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Report, contentDescription = null)
    }

    val exercisesHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.exercises))
    }

    val savedAsRoutineText: @Composable () -> Unit = {
        Text(stringResource(R.string.saved_as_routine))
    }

    val savedAsRoutineTextBody: @Composable () -> Unit = {
        Text(stringResource(R.string.saved_as_routine_text))
    }

    /**
     * RowScope receiver, so this fits row-based slots such as dialog buttons, as cancelText does
     * below.
     */
    val okText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    /**
     * Draws nothing; it fills a required composable slot that should stay blank.
     */
    val emptyContent: @Composable () -> Unit = {}

    val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
