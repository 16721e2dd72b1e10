/*
 * Renders the settings screen as a scrolling page of sections, each control backed by local
 * Compose state that is seeded once from `settings`. Switches and dropdowns write to both the
 * local state and `settings` on every change, while text fields are stored only when their save or
 * apply button is pressed. The connectivity test stores the server text, runs `probeServers` off
 * the main thread, then shows the report. Statistics come from a snapshot taken by `statsSnapshot`
 * that is recomputed only on reset or refresh. Import and export move JSON between
 * `Settings.exportJson`/`importJson`, an editable field and the system clipboard.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.elvoto.bsbforpiliplus.ui.InfoCard
import io.github.elvoto.bsbforpiliplus.ui.InfoLine
import io.github.elvoto.bsbforpiliplus.ui.MiuixPage
import io.github.elvoto.bsbforpiliplus.ui.Section
import io.github.elvoto.bsbforpiliplus.ui.data.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 设置 tab：服务器/统计/进度条标记/导入导出/高级 + 服务器连通性测试。 */
@Composable
fun SettingsPage(settings: Settings, innerPadding: PaddingValues) {
    // The context is used only to look up the clipboard service.
    val ctx = LocalContext.current
    // This scope is tied to the composition, so a running probe coroutine is cancelled if the page
    // leaves composition.
    val scope = rememberCoroutineScope()

    // The field is seeded once; later changes to `settings.serversRaw` made elsewhere do not flow
    // back into this remembered state.
    val serversText = rememberTextFieldState(settings.serversRaw)
    val serversMsg = remember { mutableStateOf("") }
    // Acts as a re-entry guard for the probe and also drives the test button's label.
    val testing = remember { mutableStateOf(false) }

    val verbose = remember { mutableStateOf(settings.verbose) }
    val userId = rememberTextFieldState(settings.userId)
    val bindings = rememberTextFieldState(settings.bindingsRaw)

    // The snapshot is not observed: it only changes when the reset or refresh buttons assign it
    // again.
    val stats = remember { mutableStateOf(statsSnapshot(settings)) }

    // Overlay mark-bar settings.
    val ovEnabled = remember { mutableStateOf(settings.overlayEnabled) }
    val ovPlayhead = remember { mutableStateOf(settings.overlayPlayhead) }
    val ovHeight = remember { mutableStateOf(settings.overlayHeightDp) }
    val ovBottom = remember { mutableStateOf(settings.overlayBottomDp) }
    val ovOpacity = remember { mutableStateOf(settings.overlayOpacity) }
    val ovCalibrating = remember { mutableStateOf(settings.overlayCalibrating) }

    // Starts empty and is filled only by export or by a clipboard import.
    val configText = rememberTextFieldState("")
    val configMsg = remember { mutableStateOf("") }

    MiuixPage(innerPadding) {
        item {
            Section("服务器") {
                InfoCard {
                    Text(
                        text = "默认：${Settings.DEFAULT_SERVERS.split(",").joinToString("\n")}",
                        style = MiuixTheme.textStyles.footnote2
                    )
                }
                TextField(
                    state = serversText,
                    label = "服务器地址",
                    useLabelAsPlaceholder = true,
                    lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 5),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                )
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Stores the text without probing; the message simply confirms the write.
                    Button(onClick = {
                        settings.serversRaw = serversText.text.toString()
                        serversMsg.value = "已保存"
                    }) { Text("保存") }
                    // The text is stored first and the probe then reads `settings.servers`. Taps
                    // while `testing` is true return early, so two probes never overlap.
                    Button(
                        onClick = {
                            if (testing.value) return@Button
                            settings.serversRaw = serversText.text.toString()
                            testing.value = true
                            serversMsg.value = "测试中…"
                            scope.launch { testServers(settings, serversMsg, testing) }
                        },
                        colors = ButtonDefaults.buttonColorsPrimary()
                    ) { Text(if (testing.value) "测试中…" else "测试连通性") }
                }
                // The message line is composed only once a message exists.
                if (serversMsg.value.isNotEmpty()) {
                    Text(
                        text = serversMsg.value,
                        style = MiuixTheme.textStyles.footnote2,
                        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)
                    )
                }
            }
        }

        item {
            Section("统计") {
                InfoCard {
                    // The snapshot triple is ordered as skip count, formatted saved time, then
                    // mute count.
                    InfoLine("累计跳过", "${stats.value.first} 段", first = true)
                    InfoLine("节省时间", stats.value.second)
                    InfoLine("静音片段", "${stats.value.third} 段")
                    // Unlike the other lines, the contribution count is read from `settings` on
                    // each recomposition rather than from the snapshot.
                    InfoLine("贡献", "${settings.contributed} 次")
                }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Resets first and then re-snapshots, so the card immediately shows the
                    // cleared values.
                    TextButton(text = "清零统计", onClick = {
                        settings.resetStats()
                        stats.value = statsSnapshot(settings)
                    })
                    TextButton(text = "刷新", onClick = { stats.value = statsSnapshot(settings) })
                }
            }
        }

        item {
            Section("进度条标记") {
                InfoCard {
                    Text(
                        text = "在播放页进度条上用色带标出片段位置",
                        style = MiuixTheme.textStyles.footnote2
                    )
                }
                // Each switch updates local state and `settings` together, so the toggle reflects
                // the choice without re-reading `settings`.
                SwitchPreference(
                    title = "启用进度条标记",
                    summary = "关闭后不显示色带",
                    checked = ovEnabled.value,
                    onCheckedChange = { ovEnabled.value = it; settings.overlayEnabled = it }
                )
                SwitchPreference(
                    title = "显示播放头",
                    summary = "在标记条上画一条白色游标表示当前播放位置",
                    checked = ovPlayhead.value,
                    onCheckedChange = { ovPlayhead.value = it; settings.overlayPlayhead = it }
                )
                run {
                    // `indexOf` gives -1 for a stored height outside this list; `coerceAtLeast(0)`
                    // then shows the first entry (2 dp), and the stored value stays unchanged
                    // until the user picks one.
                    val heights = listOf(2, 4, 6, 8)
                    OverlayDropdownPreference(
                        title = "标记高度",
                        summary = "进度条上的色带粗细",
                        items = heights.map { "$it dp" },
                        selectedIndex = heights.indexOf(ovHeight.value).coerceAtLeast(0),
                        onSelectedIndexChange = {
                            ovHeight.value = heights[it]; settings.overlayHeightDp = heights[it]
                        }
                    )
                }
                // Layout tier: each tier keeps its own offset; `auto` picks
                // by whether the status bar is hidden.
                run {
                    // This state is remembered inside the item, so it is local to this dropdown.
                    val ovMode = remember { mutableStateOf(settings.overlayMode) }
                    // `modes` and `labels` are parallel lists: picking label i stores `modes[i]`.
                    // An unrecognised stored mode displays as the first label.
                    val modes = listOf("auto", "page", "full", "bottom")
                    val labels = listOf("自动识别", "始终播放页", "始终全屏", "始终置底")
                    OverlayDropdownPreference(
                        title = "位置档位",
                        summary = "给每一档各存一套偏移；自动识别靠状态栏是否隐藏。「始终置底」把色带贴在窗口最下沿",
                        items = labels,
                        selectedIndex = modes.indexOf(ovMode.value).coerceAtLeast(0),
                        onSelectedIndexChange = {
                            ovMode.value = modes[it]
                            settings.overlayMode = ovMode.value
                        }
                    )
                }
                // The current value is merged into the preset list, so a
                // calibrated value outside the presets still shows up.
                run {
                    val base = listOf(60, 80, 96, 120, 160, 200, 240, 280)
                    // Example: with a stored value of 100, the options are 60, 80, 96, 100, 120,
                    // 160, 200, 240, 280 and the selected index is 3. Because the current value is
                    // always merged into the list, `indexOf` cannot return -1 here.
                    val options = (base + ovBottom.value).distinct().sorted()
                    OverlayDropdownPreference(
                        title = "距底部距离",
                        summary = "当前 ${ovBottom.value} dp；用下面的校准模式可以 2 dp 一步微调",
                        items = options.map { "$it dp" },
                        selectedIndex = options.indexOf(ovBottom.value).coerceAtLeast(0),
                        onSelectedIndexChange = {
                            ovBottom.value = options[it]; settings.overlayBottomDp = options[it]
                        }
                    )
                }
                // The dp figure in the summary is this page's remembered copy, seeded when the
                // page was composed.
                SwitchPreference(
                    title = "校准模式（音量键移动色带）",
                    summary = "打开后到 PiliPlus 播放页按音量上/下键（每次 2 dp），把色带压到进度条上；改动会立即回写并保存，关掉本开关即可退出。当前 ${ovBottom.value} dp",
                    checked = ovCalibrating.value,
                    onCheckedChange = {
                        ovCalibrating.value = it
                        settings.overlayCalibrating = it
                    }
                )
                run {
                    // Values are whole percentages stored as ints and shown with a `%` suffix.
                    val opacities = listOf(40, 60, 85, 100)
                    OverlayDropdownPreference(
                        title = "不透明度",
                        summary = "只影响标记色带",
                        items = opacities.map { "$it%" },
                        selectedIndex = opacities.indexOf(ovOpacity.value).takeIf { it >= 0 } ?: 2,
                        onSelectedIndexChange = {
                            ovOpacity.value = opacities[it]; settings.overlayOpacity = opacities[it]
                        }
                    )
                }
                Text(
                    text = "不需要无障碍服务，也不需要悬浮窗权限：色带是直接加在 PiliPlus 播放页 DecorView 里的一个子 View，跟着页面一起显示/销毁。",
                    style = MiuixTheme.textStyles.footnote2,
                    modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)
                )
            }
        }

        item {
            Section("导入 / 导出") {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Export places the JSON in the editable field so it can be copied, edited or
                    // re-applied.
                    Button(onClick = {
                        configText.setTextAndPlaceCursorAtEnd(settings.exportJson())
                        configMsg.value = "已生成配置 JSON，可复制"
                    }) { Text("导出配置") }
                    // Copies a fresh `exportJson()` result under the clip label "bsb-config", not
                    // the current field contents.
                    Button(
                        onClick = {
                            clipboard(ctx)?.setPrimaryClip(ClipData.newPlainText("bsb-config", settings.exportJson()))
                            configMsg.value = "已复制到剪贴板"
                        },
                        colors = ButtonDefaults.buttonColorsPrimary()
                    ) { Text("复制配置") }
                }
                TextField(
                    state = configText,
                    label = "配置 JSON",
                    useLabelAsPlaceholder = true,
                    lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 8),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                )
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Takes the first clip item coerced to text. A missing service, an empty clip
                    // or any null along the chain yields "" and leads to the blank-clipboard
                    // branch.
                    Button(
                        onClick = {
                            val text = clipboard(ctx)?.primaryClip?.takeIf { it.itemCount > 0 }
                                ?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: ""
                            if (text.isBlank()) {
                                configMsg.value = "剪贴板为空"
                            } else {
                                // The clipboard text is shown before importing, so after a failed
                                // import it can be corrected in place and applied again.
                                configText.setTextAndPlaceCursorAtEnd(text)
                                // `importJson` returns a `Result`, and a failure shows the
                                // exception message.
                                settings.importJson(text)
                                    .onSuccess { configMsg.value = "已从剪贴板导入并应用" }
                                    .onFailure { configMsg.value = "导入失败：${it.message}" }
                            }
                        }
                    ) { Text("从剪贴板导入") }
                    // Applies whatever the field currently holds, including manual edits.
                    Button(
                        onClick = {
                            settings.importJson(configText.text.toString())
                                .onSuccess { configMsg.value = "已应用下方 JSON" }
                                .onFailure { configMsg.value = "导入失败：${it.message}" }
                        },
                        colors = ButtonDefaults.buttonColorsPrimary()
                    ) { Text("应用下方 JSON") }
                }
                if (configMsg.value.isNotEmpty()) {
                    Text(
                        text = configMsg.value,
                        style = MiuixTheme.textStyles.footnote2,
                        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)
                    )
                }
            }
        }

        item {
            Section("高级") {
                // Toggling writes through to `settings.verbose` immediately, like the overlay
                // switches.
                SwitchPreference(
                    title = "详细日志",
                    summary = "开启后把每次 resolve / seek 写进 LSPosed 日志（tag: BSBForPiliPlus）",
                    checked = verbose.value,
                    onCheckedChange = { verbose.value = it; settings.verbose = it }
                )
                TextField(
                    state = userId,
                    label = "投稿 userID（仅用于提交片段）",
                    useLabelAsPlaceholder = true,
                    lineLimits = TextFieldLineLimits.SingleLine,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                )
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The user ID is stored only on this press, and no message confirms it.
                    Button(onClick = { settings.userId = userId.text.toString() }) { Text("保存 userID") }
                }
                TextField(
                    state = bindings,
                    label = "手动绑定 cid=bvid（每行一条，优先于自动识别）",
                    useLabelAsPlaceholder = true,
                    lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 6),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                )
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Stores the raw multi-line text as typed; nothing is parsed on this page.
                    Button(
                        onClick = { settings.bindingsRaw = bindings.text.toString() },
                        colors = ButtonDefaults.buttonColorsPrimary()
                    ) { Text("保存绑定") }
                }
            }
        }

        // The page ends with two informational items.
        item { AdaptationNote() }
        item { VersionInfo() }
    }
}

/**
 * Splits `savedMs` using integer division. For example, 125000 ms gives mins 2 and secs 5, shown
 * as "2 分 5 秒", while 42000 ms gives "42 秒" because a zero minutes part is left out. Leftover
 * milliseconds are dropped.
 */
private fun statsSnapshot(settings: Settings): Triple<Int, String, Int> {
    val ms = settings.savedMs
    val mins = ms / 60000
    val secs = (ms % 60000) / 1000
    return Triple(settings.skipCount, buildString { if (mins > 0) append("$mins 分 "); append("$secs 秒") }, settings.muteCount)
}

/**
 * The `as?` cast yields null instead of throwing when the service is absent or of another type.
 */
private fun clipboard(context: Context): ClipboardManager? =
    context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

/**
 * This fixed sample ID serves only as input to the hash prefix used in the probe path.
 */
private const val PROBE_BVID = "BV1GJ411x7h7"

/**
 * 连通性测试：对每台服务器用固定样本 bvid 做一次 GET api/skipSegments/<hex4>，
 * 报告 HTTP 码 / 体长 / 任何异常。
 */
internal fun probeServers(servers: List<String>): String {
    // Only the first four hex characters of the SHA-256 digest appear in the request path, so each
    // server gets a hash-prefix query and not the ID itself.
    val hex4 = sha256Hex(PROBE_BVID).substring(0, 4)
    return buildString {
        for (server in servers) {
            val line = try {
                // The URL is plain string concatenation of the server entry and the path. A
                // malformed entry throws here and is reported by the catch block.
                val conn = (URL("$server/api/skipSegments/$hex4").openConnection() as HttpURLConnection)
                // Timeouts are in milliseconds: 6 s to connect and 8 s to read.
                conn.connectTimeout = 6000
                conn.readTimeout = 8000
                conn.setRequestProperty("User-Agent", "BSBForPiliPlus/2.0 (Android)")
                // Reading `responseCode` is what sends the request and waits for the status.
                val code = conn.responseCode
                // A 2xx response reads the normal stream; anything else reads the error stream,
                // which can be null and then becomes "". `use` closes the reader.
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader() ?.use { it.readText() } ?: ""
                "$server → $code (${body.length} 字节)"
            } catch (t: Throwable) {
                "$server → 失败：${t.javaClass.simpleName} ${t.message ?: ""}"
            }
            // Each line ends with a newline, and the final `trim` removes the trailing one. An
            // empty server list yields "".
            append(line).append('\n')
        }
    }.trim()
}

/**
 * Hex-encodes the SHA-256 digest of the UTF-8 bytes. Each byte is formatted as exactly two
 * lowercase digits, negative bytes included, so the result is always 64 characters.
 */
private fun sha256Hex(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(hash.size * 2)
    for (b in hash) sb.append("%02x".format(b))
    return sb.toString()
}
