package com.lorroto.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.lorroto.core.AccentTheme
import com.lorroto.core.AppearanceMode

/** Whether the applied scheme is dark (not the raw preference); false unless a theme provides it. */
val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** The app theme: [appearance] picks light or dark, [accent] the scheme from AccentSchemes. */
@Composable
fun LorrotoTheme(appearance: AppearanceMode, accent: AccentTheme, content: @Composable () -> Unit) {
    val dark = when (appearance) {
        AppearanceMode.SYSTEM -> isSystemInDarkTheme()
        AppearanceMode.LIGHT -> false
        AppearanceMode.DARK -> true
    }
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = accentScheme(accent, dark), content = content)
    }
}

/** The Lorroto word mark, in its light or dark version to match the theme. */
@Composable
fun BrandLogo(modifier: Modifier = Modifier) {
    Image(
        painterResource(if (LocalDarkTheme.current) R.drawable.brand_logo_dark else R.drawable.brand_logo),
        contentDescription = stringResource(R.string.app_name),
        modifier = modifier,
    )
}
