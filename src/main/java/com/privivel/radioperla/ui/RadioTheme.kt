/*
 * Defines a fixed dark Material 3 color scheme and the RadioTheme wrapper that applies it to
 * composable content. The five public colors feed the scheme and are also exported for direct use.
 */
package com.privivel.radioperla.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val PerlaGold = Color(0xFFEBCB73)
val PerlaBackground = Color(0xFF100C1D)
val PerlaSurface = Color(0xFF231B36)
val PerlaText = Color(0xFFF9F4FF)
val PerlaMuted = Color(0xFFD1C6E0)

/**
 * Only this dark scheme is used, so the palette stays the same whatever the system theme is.
 */
private val Colors = darkColorScheme(
    primary = PerlaGold,
    onPrimary = Color(0xFF261A3D),
    secondary = Color(0xFFCDBBFF),
    onSecondary = Color(0xFF201337),
    background = PerlaBackground,
    onBackground = PerlaText,
    surface = PerlaSurface,
    onSurface = PerlaText,
    surfaceVariant = Color(0xFF352944),
    onSurfaceVariant = PerlaMuted,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF370001),
    outline = Color(0xFFB7A9C9),
)

@Composable
fun RadioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
