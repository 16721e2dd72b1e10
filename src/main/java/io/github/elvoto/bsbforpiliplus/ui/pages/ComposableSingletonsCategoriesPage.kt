/*
 * Holds the category-strategy page's fixed composable lambdas as object fields, so each one is
 * created once and reused. strategySection reads modesFootnote from this object only when it is
 * invoked, after the object has been initialized.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.elvoto.bsbforpiliplus.ui.Section
import io.github.elvoto.bsbforpiliplus.ui.SpacerLine

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Shared composable lambdas of the categories page. */
internal object ComposableSingletonsCategoriesPage {

    /**
     * Footnote that explains the four modes. Off ignores that segment type, notify-only shows a
     * hint without jumping, manual skip posts a notification the user taps, and auto skip jumps at
     * once.
     */
    internal val modesFootnote: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "关闭：忽略该类片段；只提示：只弹提示不跳；手动跳过：弹通知由你点；自动跳过：直接跳。",
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.footnote2,
        )
    }

    /**
     * List item that places modesFootnote as the body of the strategy Section.
     */
    internal val strategySection: @Composable (LazyItemScope.() -> Unit) = {
        Section(
            title = "分类策略",
            content = ComposableSingletonsCategoriesPage.modesFootnote,
        )
    }

    /**
     * List item that only calls SpacerLine(4) and holds no state.
     */
    internal val endSpacer: @Composable (LazyItemScope.() -> Unit) = {
        SpacerLine(4)
    }
}
