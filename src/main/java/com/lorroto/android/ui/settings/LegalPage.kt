/*
 * Builds the legal page as a settings list: two external links, three credit rows, a trademarks
 * note and a centred version line, each in its own keyed group or item.
 */
package com.lorroto.android.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorroto.android.AppModel
import com.lorroto.android.R
import com.lorroto.android.ui.Navigator

/** Terms and privacy links, the credits for the bundled art, trademarks and the version. */
@Composable
fun LegalPage(model: AppModel, nav: Navigator) {
    val uriHandler = LocalUriHandler.current
    val res = LocalResources.current
    SettingsPage(stringResource(R.string.legal_credits), nav) {
        // Each link row is tagged with its own URL, so the tag changes whenever the link changes.
        group(footer = res.getString(R.string.opens_in_browser), key = "links") {
            // Each pair holds a title resource and the URL it opens, and the rows appear in list
            // order.
            listOf(R.string.terms_of_use to Links.TERMS, R.string.privacy_policy to Links.PRIVACY).forEach { (title, url) ->
                // No browser to open the link leaves the tap without effect.
                NavRow(
                    stringResource(title), Modifier.testTag(url),
                    trailing = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, null) },
                ) { runCatching { uriHandler.openUri(url) } }
            }
        }
        // Every credit row pairs a title resource with a detail resource, and all three share one
        // footer.
        group(footer = res.getString(R.string.cc0_dedication), key = "credits") {
            listOf(
                R.string.illustration_repdb to R.string.repdb_detail,
                R.string.three_d_body to R.string.makehuman_detail,
                R.string.skin_outfits to R.string.skin_outfits_detail,
            ).forEach { (title, detail) ->
                ListItem(
                    headlineContent = { Text(stringResource(title)) },
                    supportingContent = { Text(stringResource(detail)) },
                    colors = rowColors,
                )
            }
        }
        // The trademarks group has a header and a footer and holds one padded block of body text.
        group(res.getString(R.string.trademarks), res.getString(R.string.no_endorsement), key = "trademarks") {
            Text(
                stringResource(R.string.trademarks_text),
                Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The version string comes from model.appVersion and is placed as a plain item outside any
        // group, below the last group.
        item(key = "version") {
            Text(
                stringResource(R.string.version_x, model.appVersion),
                Modifier.fillMaxWidth().padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
