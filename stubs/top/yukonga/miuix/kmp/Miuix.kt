/*
 * Stand-in for the Miuix Compose library (top.yukonga.miuix.kmp), which no registry serves: only
 * the members this app calls, drawn with Compose foundation. Not the real library.
 */
@file:JvmName("MiuixBasic")
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.onSurface,
    style: TextStyle = MiuixTheme.textStyles.body1,
) = BasicText(text, modifier, style.copy(color = color))

class ButtonColors(val container: Color, val content: Color)

object ButtonDefaults {
    @Composable
    fun buttonColors() = ButtonColors(MiuixTheme.colorScheme.secondary, MiuixTheme.colorScheme.onSurface)
    @Composable
    fun buttonColorsPrimary() = ButtonColors(MiuixTheme.colorScheme.primary, Color.White)
    @Composable
    fun textButtonColors() = ButtonColors(Color.Transparent, MiuixTheme.colorScheme.primary)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier.background(colors.container, RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        content = content,
    )
}

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
) = Button(onClick, modifier, colors) { Text(text, color = colors.content) }

@Composable
fun TextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    label: String = "",
    useLabelAsPlaceholder: Boolean = false,
    lineLimits: TextFieldLineLimits = TextFieldLineLimits.Default,
) {
    Box(modifier.fillMaxWidth().background(MiuixTheme.colorScheme.secondary, RoundedCornerShape(12.dp)).padding(12.dp)) {
        if (state.text.isEmpty() && useLabelAsPlaceholder) Text(label, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        BasicTextField(state, Modifier.fillMaxWidth().semantics { contentDescription = label }, lineLimits = lineLimits)
    }
}

@Composable
fun SmallTopAppBar(title: String) = Text(title, Modifier.padding(16.dp), style = MiuixTheme.textStyles.title)

@Composable
fun NavigationBar(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth().background(MiuixTheme.colorScheme.secondary), Arrangement.SpaceEvenly, content = content)

@Composable
fun RowScope.NavigationBarItem(selected: Boolean, onClick: () -> Unit, icon: ImageVector, label: String) {
    val tint = if (selected) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary
    Column(Modifier.weight(1f).clickable(onClick = onClick).padding(8.dp)) {
        Image(rememberVectorPainter(icon), null, colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(tint))
        Text(label, color = tint)
    }
}

/** Top bar, body, bottom bar; the body gets the bars' heights as its padding. */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    SubcomposeLayout(modifier.fillMaxSize().background(MiuixTheme.colorScheme.background)) { c ->
        val loose = c.copy(minWidth = 0, minHeight = 0)
        val top = subcompose("top", topBar).map { it.measure(loose) }
        val bottom = subcompose("bottom", bottomBar).map { it.measure(loose) }
        val topH = top.maxOfOrNull { it.height } ?: 0
        val bottomH = bottom.maxOfOrNull { it.height } ?: 0
        val pad = PaddingValues(top = topH.toDp(), bottom = bottomH.toDp())
        val body = subcompose("body") { content(pad) }.map { it.measure(Constraints.fixed(c.maxWidth, c.maxHeight)) }
        layout(c.maxWidth, c.maxHeight) {
            body.forEach { it.place(0, 0) }
            top.forEach { it.place(0, 0) }
            bottom.forEach { it.place(0, c.maxHeight - bottomH) }
        }
    }
}
