/*
 * Stand-in for Miuix's icons (top.yukonga.miuix.kmp.icon), which no registry serves: each icon a
 * plain solid shape, told apart by its form.
 */
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.icon.MiuixIcons

private fun icon(name: String, shape: PathBuilder.() -> Unit) =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black), pathBuilder = shape).build()

/** A triangle pointing right. */
val MiuixIcons.Play: ImageVector get() = icon("Play") { moveTo(6f, 4f); lineTo(20f, 12f); lineTo(6f, 20f); close() }

/** A diamond. */
val MiuixIcons.Layers: ImageVector get() = icon("Layers") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() }

/** A wide bar. */
val MiuixIcons.Blocklist: ImageVector get() = icon("Blocklist") { moveTo(3f, 9f); lineTo(21f, 9f); lineTo(21f, 15f); lineTo(3f, 15f); close() }

/** A square. */
val MiuixIcons.Tune: ImageVector get() = icon("Tune") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() }
