/*
 * Supplies the rules page's stateless composable lambdas: two footnotes, three labels and one list
 * item. None captures state, so each is built once here and passed to any slot whose receiver
 * scope matches: ColumnScope, RowScope or LazyItemScope.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.elvoto.bsbforpiliplus.ui.SpacerLine

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Shared composable lambdas of the rules page. */
internal object ComposableSingletonsRulesPage {

    /**
     * Footnote: when the uploader matches, playback jumps straight to second N. This maps to the
     * uploaderSkipRules setting.
     */
    internal val startRuleFootnote: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "匹配到该 UP 主时，开播后直接跳到第 N 秒（对应插件的 uploaderSkipRules）。",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.footnote2,
        )
    }

    /**
     * RowScope labels for adding a rule and for filling in the current uploader.
     */
    internal val addRuleLabel: @Composable (RowScope.() -> Unit) = {
        Text("添加规则")
    }

    internal val fillCurrentUploaderLabel: @Composable (RowScope.() -> Unit) = {
        Text("填入当前 UP 主")
    }

    /**
     * Footnote: whitelisted uploaders get no skips or hints. This maps to whitelistedChannels.
     */
    internal val whitelistFootnote: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "白名单里的 UP 主不做任何跳过与提示（对应插件的 whitelistedChannels）。",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.footnote2,
        )
    }

    /**
     * Label for adding an entry to the whitelist.
     */
    internal val addToWhitelistLabel: @Composable (RowScope.() -> Unit) = {
        Text("加入")
    }

    internal val endSpacer: @Composable (LazyItemScope.() -> Unit) = {
        SpacerLine(4)
    }
}
