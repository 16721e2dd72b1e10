/*
 * Provides the settings page's fixed text: footnotes, button labels and an explanation block. That
 * block nests three levels: aboutSection puts aboutCard in a Section, aboutCard puts aboutLines
 * in an InfoCard, and aboutLines emits label/value rows through InfoLine. Each level reads the
 * inner lambda from this object when invoked, so all of them share one instance.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.elvoto.bsbforpiliplus.ui.InfoCard
import io.github.elvoto.bsbforpiliplus.ui.InfoLine
import io.github.elvoto.bsbforpiliplus.ui.Section
import io.github.elvoto.bsbforpiliplus.ui.SpacerLine

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Shared composable lambdas of the settings page. */
internal object ComposableSingletonsSettingsPage {

    /**
     * Footnote: servers are tried in order, split by commas or newlines. Lookups use the first
     * four characters of the bvid's SHA-256, fall back to a videoID and cid query, and resolving
     * cid to bvid needs network access.
     */
    internal val serversFootnote: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "按顺序回退，逗号或换行分隔。查询走 /api/skipSegments/<bvid 的 sha256 前 4 位>，失败时回退到 ?videoID=&cid=；cid → bvid 解析需要访问 api.bilibili.com。",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.footnote2,
        )
    }

    internal val saveLabel: @Composable (RowScope.() -> Unit) = {
        Text("保存")
    }

    /**
     * Footnote: segments are drawn on the progress bar in per-category colours and added straight
     * to the decor view, so no accessibility or overlay permission is needed.
     */
    internal val overlayFootnote: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "在 PiliPlus 播放页的进度条上画出片段：赞助推广绿色、自我推广琥珀色、付费内容紫色、片头片尾蓝灰。\n色带直接加在 PiliPlus 的 DecorView 里，不需要无障碍，也不需要悬浮窗权限。",
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.footnote2,
        )
    }

    /**
     * Labels for export, copy, clipboard import and applying the JSON below.
     */
    internal val exportLabel: @Composable (RowScope.() -> Unit) = {
        Text("导出到下方")
    }

    internal val copyLabel: @Composable (RowScope.() -> Unit) = {
        Text("复制")
    }

    internal val importFromClipboardLabel: @Composable (RowScope.() -> Unit) = {
        Text("从剪贴板导入")
    }

    internal val applyJsonLabel: @Composable (RowScope.() -> Unit) = {
        Text("应用下方 JSON")
    }

    internal val saveUserIdLabel: @Composable (RowScope.() -> Unit) = {
        Text("保存 userID")
    }

    internal val saveBindingsLabel: @Composable (RowScope.() -> Unit) = {
        Text("保存绑定")
    }

    /**
     * Rows explain that a hook on the platform MediaSession reads cid, title and position and
     * skips with MediaController.seekTo. This depends on background playback staying on, and only
     * one SponsorBlock should be used.
     */
    internal val aboutLines: @Composable (ColumnScope.() -> Unit) = {
        InfoLine(
            "工作原理",
            "hook 平台 android.media.session.MediaSession，读取 cid/标题/位置，用 MediaController.seekTo 跳过",
        )
        InfoLine(
            "依赖",
            "PiliPlus 保持「后台播放」开启（默认开启），否则媒体会话不更新状态",
        )
        InfoLine(
            "与内置 SponsorBlock",
            "建议二选一，避免双方重复请求与重复跳过",
        )
        InfoLine(
            "已验证",
            "OnePlus PKR110 / Android 16 / LSPosed 2.2.2，PiliPlus 2.2.1",
        )
        InfoLine("版本", "2.0.0")
    }

    internal val aboutCard: @Composable (ColumnScope.() -> Unit) = {
        InfoCard(
            content = ComposableSingletonsSettingsPage.aboutLines,
        )
    }

    internal val aboutSection: @Composable (LazyItemScope.() -> Unit) = {
        Section(
            title = "说明",
            content = ComposableSingletonsSettingsPage.aboutCard,
        )
    }

    /**
     * Closing list item that only calls SpacerLine(4).
     */
    internal val endSpacer: @Composable (LazyItemScope.() -> Unit) = {
        SpacerLine(4)
    }
}
