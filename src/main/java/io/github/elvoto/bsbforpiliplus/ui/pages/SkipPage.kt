/*
 * The skip tab: the skip-behaviour settings, the video the player is on with its segments, and
 * the "skip now" / "skip to" requests that StatsReceiver forwards to the hook. Like the other
 * pages, each control keeps local state seeded once from `settings` and writes every change back.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import io.github.elvoto.bsbforpiliplus.ui.InfoCard
import io.github.elvoto.bsbforpiliplus.ui.InfoLine
import io.github.elvoto.bsbforpiliplus.ui.MiuixPage
import io.github.elvoto.bsbforpiliplus.ui.Section
import io.github.elvoto.bsbforpiliplus.ui.data.NoticeStyle
import io.github.elvoto.bsbforpiliplus.ui.data.Settings
import io.github.elvoto.bsbforpiliplus.ui.data.SkipMode

import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference

@Composable
fun SkipPage(settings: Settings, innerPadding: PaddingValues) {
    val ctx = LocalContext.current
    val enable = remember { mutableStateOf(settings.enable) }
    val mode = remember { mutableStateOf(settings.mode) }
    val minDuration = remember { mutableStateOf(settings.minDurationMs) }
    val notice = remember { mutableStateOf(settings.noticeEnabled) }
    val noticeDuration = remember { mutableStateOf(settings.noticeDurationMs) }
    val advance = remember { mutableStateOf(settings.advanceNoticeMs) }
    val style = remember { mutableStateOf(settings.noticeStyle) }
    val sound = remember { mutableStateOf(settings.soundEnabled) }
    val volume = remember { mutableStateOf(settings.soundVolume) }
    val mute = remember { mutableStateOf(settings.muteSegments) }
    val fullVideo = remember { mutableStateOf(settings.fullVideo) }
    val manualOnFull = remember { mutableStateOf(settings.manualSkipOnFull) }
    val trackView = remember { mutableStateOf(settings.trackView) }
    // Read on each recomposition, like RulesPage's current uploader.
    val video = settings.currentVideo()

    // Sent to this app's own StatsReceiver, which forwards it to the hook.
    fun send(action: String, positionMs: Long? = null) {
        val intent = Intent(action).setPackage(ctx.packageName)
        if (positionMs != null) intent.putExtra("positionMs", positionMs)
        ctx.sendBroadcast(intent)
    }

    @Composable
    fun choice(title: String, summary: String, values: List<Int>, label: (Int) -> String, state: MutableState<Int>, save: (Int) -> Unit) {
        val options = (values + state.value).distinct().sorted()
        OverlayDropdownPreference(
            title = title,
            summary = summary,
            items = options.map(label),
            selectedIndex = options.indexOf(state.value),
            onSelectedIndexChange = { state.value = options[it]; save(options[it]) },
        )
    }

    @Composable
    fun toggle(title: String, summary: String, state: MutableState<Boolean>, save: (Boolean) -> Unit) =
        SwitchPreference(title = title, summary = summary, checked = state.value, onCheckedChange = { state.value = it; save(it) })

    MiuixPage(innerPadding) {
        item {
            Section("跳过") {
                toggle("启用", "关闭后不请求片段，也不跳过", enable) { settings.enable = it }
                OverlayDropdownPreference(
                    title = "跳过方式",
                    summary = "自动直接跳；手动等你点「立即跳过」",
                    items = SkipMode.entries.map { it.label },
                    selectedIndex = SkipMode.entries.indexOf(mode.value),
                    onSelectedIndexChange = { mode.value = SkipMode.entries[it]; settings.mode = mode.value },
                )
                choice("最短片段", "短于此的片段不处理", listOf(0, 1000, 3000, 5000), { "${it / 1000} 秒" }, minDuration) { settings.minDurationMs = it }
                toggle("静音片段", "动作为静音的片段在播放时静音", mute) { settings.muteSegments = it }
                toggle("整视频标记", "整个视频都是推广时提示", fullVideo) { settings.fullVideo = it }
                toggle("整视频手动跳过", "整视频标记只提示，不自动跳", manualOnFull) { settings.manualSkipOnFull = it }
                toggle("上报观看", "跳过后向服务器记一次观看", trackView) { settings.trackView = it }
            }
        }
        item {
            Section("提示") {
                toggle("跳过提示", "跳过时弹出提示", notice) { settings.noticeEnabled = it }
                choice("提示时长", "提示停留时间", listOf(2000, 3000, 5000), { "${it / 1000} 秒" }, noticeDuration) { settings.noticeDurationMs = it }
                choice("提前提示", "片段开始前多久提示", listOf(0, 1000, 2000, 3000), { "${it / 1000} 秒" }, advance) { settings.advanceNoticeMs = it }
                OverlayDropdownPreference(
                    title = "提示样式",
                    summary = "完整或迷你",
                    items = NoticeStyle.entries.map { it.label },
                    selectedIndex = NoticeStyle.entries.indexOf(style.value),
                    onSelectedIndexChange = { style.value = NoticeStyle.entries[it]; settings.noticeStyle = style.value },
                )
                toggle("提示音", "跳过时播放提示音", sound) { settings.soundEnabled = it }
                choice("音量", "提示音音量", listOf(25, 50, 75, 100), { "$it%" }, volume) { settings.soundVolume = it }
            }
        }
        item {
            Section("当前视频") {
                InfoCard {
                    InfoLine("标题", video.title.ifEmpty { "（无）" }, first = true)
                    InfoLine("UP 主", video.artist)
                    InfoLine("cid / bvid", "${video.cid} / ${video.bvid}")
                    video.segments.forEach { InfoLine(it.category, "${it.startMs / 1000.0} – ${it.endMs / 1000.0} 秒（${it.actionType}）") }
                }
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(text = "立即跳过", onClick = { send(Settings.ACTION_SKIP_NOW) })
                    video.segments.firstOrNull()?.let { seg ->
                        TextButton(text = "跳到片段结尾", onClick = { send(Settings.ACTION_SKIP_TO, seg.endMs) })
                    }
                }
            }
        }
        item(content = ComposableSingletonsSkipPage.endSpacer)
        item { NavigationBarSpacer() }
    }
}
