// Dialog pieces shared by the home, history and AI screens; they live in ui.home, where their
// callers import them from.
package com.lorroto.android.ui.home

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorroto.android.AppModel
import com.lorroto.android.LocalPro
import com.lorroto.android.ProFeature
import com.lorroto.android.R

/** A dialog that covers the whole screen, edge to edge; back or [onDismiss] closes it. */
@Composable
fun FullScreenDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { content() }
    }
}

/** Top bar of a full-screen dialog: a close button, the title and optional [actions]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialogTopBar(
    title: String,
    onClose: () -> Unit,
    closeLabel: String = stringResource(R.string.close),
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { IconButton(onClose) { Icon(Icons.Filled.Close, closeLabel) } },
        actions = actions,
    )
}

/**
 * The Pro gate for places without the model at hand: true under Pro, otherwise the activity's
 * model offers the feature (raises the paywall) and false is returned.
 */
@Composable
fun rememberLocalPro(): (ProFeature) -> Boolean {
    val pro = LocalPro.current
    val model: AppModel = viewModel(LocalActivity.current as ComponentActivity)
    return remember(pro, model) { { feature -> pro || model.requirePro(feature) } }
}
