/*
 * Building blocks shared by the four pages: the scrolling page, a titled section, a spacer, an
 * info card and its label/value lines.
 */
package io.github.elvoto.bsbforpiliplus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** A scrolling page inside the scaffold's padding. */
@Composable
fun MiuixPage(innerPadding: PaddingValues, content: LazyListScope.() -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = innerPadding, content = content)
}

/** A titled group of rows. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp), color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(16.dp)), content = content)
}

/** Vertical space of [dp] dp. */
@Composable
fun SpacerLine(dp: Int) = Spacer(Modifier.height(dp.dp))

/** A shaded card for notes and figures. */
@Composable
fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(12.dp).background(MiuixTheme.colorScheme.secondary, RoundedCornerShape(12.dp)).padding(12.dp), content = content)
}

/** A label and its value; lines after the [first] get a gap above. */
@Composable
fun InfoLine(label: String, value: String, first: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(top = if (first) 0.dp else 6.dp)) {
        Text(label, Modifier.padding(end = 12.dp), color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        Text(value)
    }
}
