/*
 * Stand-in for Miuix's theme (top.yukonga.miuix.kmp.theme), which no registry serves: the colours
 * and text styles this app reads, light or dark as the system is.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

enum class ColorSchemeMode { System, Light, Dark }

class ThemeController(val mode: ColorSchemeMode)

class Colors(
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val onSurface: Color,
    val onSurfaceVariantSummary: Color,
    val error: Color,
)

class TextStyles(
    val title: TextStyle = TextStyle(fontSize = 20.sp),
    val body1: TextStyle = TextStyle(fontSize = 16.sp),
    val footnote1: TextStyle = TextStyle(fontSize = 13.sp),
    val footnote2: TextStyle = TextStyle(fontSize = 11.sp),
)

private val light = Colors(Color(0xFF3482FF), Color(0xFFE6E6E6), Color(0xFFF7F7F7), Color.Black, Color(0xFF666666), Color(0xFFD32F2F))
private val dark = Colors(Color(0xFF277AF7), Color(0xFF333333), Color.Black, Color.White, Color(0xFFAAAAAA), Color(0xFFFF6E6E))
private val LocalColors = staticCompositionLocalOf { light }

object MiuixTheme {
    val colorScheme: Colors @Composable get() = LocalColors.current
    val textStyles: TextStyles = TextStyles()
}

@Composable
fun MiuixTheme(controller: ThemeController, content: @Composable () -> Unit) {
    val darkMode = when (controller.mode) {
        ColorSchemeMode.System -> isSystemInDarkTheme()
        ColorSchemeMode.Light -> false
        ColorSchemeMode.Dark -> true
    }
    CompositionLocalProvider(LocalColors provides if (darkMode) dark else light, content = content)
}
