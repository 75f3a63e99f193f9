/*
 * Chooses one of two Material 3 color schemes from the `darkTheme` flag and wraps the content in
 * it. Both schemes use the dialer greens, with primary and secondary swapped between dark and
 * light.
 */
package com.bramelor.dialervault.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkColors = darkColorScheme(
    primary = DialerGreen,
    secondary = DialerGreenDark,
    background = SurfaceDark,
    surface = SurfaceDark
)

private val LightColors = lightColorScheme(
    primary = DialerGreenDark,
    secondary = DialerGreen,
    background = SurfaceLight,
    surface = SurfaceLight
)

@Composable
fun DialerVaultTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
