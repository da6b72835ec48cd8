/*
 * Sets up a fixed light Material 3 color scheme that QuadafenTheme applies to its content through
 * MaterialTheme. Three extra colors are declared outside the scheme for direct use.
 */
package com.quadafen.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val correctGreen = Color(0xFF16A34A)
val wrongRed = Color(0xFFDC2626)
val sunYellow = Color(0xFFFFC93C)

/**
 * Only a light scheme exists, so the theme looks the same whether or not the system is in dark
 * mode.
 */
private val KatiColors = lightColorScheme(
    primary = Color(0xFF6C5CE7),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE7E2FF),
    onPrimaryContainer = Color(0xFF241155),
    secondary = Color(0xFF00B894),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCFF5EA),
    onSecondaryContainer = Color(0xFF00382C),
    tertiary = Color(0xFFFF7043),
    onTertiary = Color.White,
    background = Color(0xFFF6F4FF),
    onBackground = Color(0xFF1B1830),
    surface = Color.White,
    onSurface = Color(0xFF1B1830),
    surfaceVariant = Color(0xFFEDEAFA),
    onSurfaceVariant = Color(0xFF4A4560),
    outline = Color(0xFFB9B3D0),
)

@Composable
fun QuadafenTheme(content: @Composable () -> Unit) {
    // Roles not set in KatiColors keep the lightColorScheme defaults.
    MaterialTheme(colorScheme = KatiColors, content = content)
}
