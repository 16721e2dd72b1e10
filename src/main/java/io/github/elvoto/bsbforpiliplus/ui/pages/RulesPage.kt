/*
 * Builds a settings page with three parts: rules that make playback start at a set second for a
 * named uploader, the list of stored rules, and a whitelist of uploader names. The rule list and
 * the whitelist are read from `settings` once, then kept in Compose state, which drives what is
 * shown. Every add, toggle or removal changes that state and immediately writes the whole new list
 * back through `setUploaderRules` or `setWhitelist`. The name of the current video's uploader can
 * fill the rule name field or be added straight to the whitelist.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.elvoto.bsbforpiliplus.ui.InfoCard
import io.github.elvoto.bsbforpiliplus.ui.MiuixPage
import io.github.elvoto.bsbforpiliplus.ui.Section
import io.github.elvoto.bsbforpiliplus.ui.data.Settings
import io.github.elvoto.bsbforpiliplus.ui.data.UploaderRule

import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun RulesPage(settings: Settings, innerPadding: PaddingValues) {
    // `remember` reads the stored lists only the first time this page is composed. After that,
    // only this page's edits change them, and each edit saves the full list back to settings.
    var whitelist by remember { mutableStateOf(settings.whitelist()) }
    var rules by remember { mutableStateOf(settings.uploaderRules()) }
    // An empty string means there is no error, so the error text is hidden.
    var addError by remember { mutableStateOf("") }
    val nameTs = rememberTextFieldState()
    val secTs = rememberTextFieldState()
    val whiteTs = rememberTextFieldState()
    // This is not remembered, so it is read again from settings on every recomposition. An empty
    // artist hides both shortcut buttons.
    val curArtist = settings.currentVideo().artist

    // The name is checked before the seconds, so at most one message shows at a time. Both inputs
    // are trimmed first. For example, " 90 " becomes 90 and is accepted, while "0", "-5", "1.5" or
    // "abc" all give the seconds error.
    fun addRule() {
        val nm = nameTs.text.toString().trim()
        val sec = secTs.text.toString().trim().toIntOrNull()
        when {
            nm.isEmpty() -> addError = "请填写 UP 主名称"
            sec == null || sec <= 0 -> addError = "请填写正整数秒数"
            else -> {
                addError = ""
                // New rules start enabled and go at the end of the list. Names are not checked for
                // duplicates here.
                rules = rules + UploaderRule(nm, sec, true)
                settings.setUploaderRules(rules)
                // The fields are cleared only when the rule is added, so input that fails the
                // checks stays in place to be corrected.
                nameTs.setTextAndPlaceCursorAtEnd("")
                secTs.setTextAndPlaceCursorAtEnd("")
            }
        }
    }

    MiuixPage(innerPadding) {
        item {
            Section("UP 主开头跳过") {
                InfoCard { Text("当视频 UP 主匹配名称时，自动跳到指定秒数开始播放，仅执行一次，可单独开关。") }
                TextField(
                    state = nameTs,
                    label = "UP 主名称",
                    useLabelAsPlaceholder = true,
                    lineLimits = TextFieldLineLimits.SingleLine,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                TextField(
                    state = secTs,
                    label = "跳过到第几秒",
                    useLabelAsPlaceholder = true,
                    lineLimits = TextFieldLineLimits.SingleLine,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // The message stays visible until a later add succeeds, because only the success
                // branch resets it.
                if (addError.isNotEmpty()) {
                    Text(
                        addError,
                        color = MiuixTheme.colorScheme.error,
                        style = MiuixTheme.textStyles.footnote2,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(onClick = { addRule() }) { Text("添加规则") }
                    // Prefill the name field with the uploader of the current video
                    if (curArtist.isNotEmpty()) {
                        Button(
                            onClick = { nameTs.setTextAndPlaceCursorAtEnd(curArtist) },
                            colors = ButtonDefaults.buttonColorsPrimary(),
                        ) { Text("使用当前 UP 主") }
                    }
                }
            }
        }
        // With no rules, this whole section is left out instead of showing an empty card.
        if (rules.isNotEmpty()) {
            item {
                Section("已添加的规则") {
                    // Rules are matched by name, not by position. So a toggle or delete changes
                    // every rule that has this name. The callbacks rebuild the list from the
                    // current `rules` state, not from the list this loop started with.
                    rules.forEach { rule ->
                        SwitchPreference(
                            title = rule.name,
                            summary = "播放到第 ${rule.seconds} 秒",
                            checked = rule.enabled,
                            onCheckedChange = { on ->
                                rules = rules.map { if (it.name == rule.name) it.copy(enabled = on) else it }
                                settings.setUploaderRules(rules)
                            },
                        )
                        // Deleting removes the rule from state and saves the shorter list. Because
                        // the list is drawn again, the rule's row disappears.
                        TextButton(
                            text = "删除",
                            onClick = {
                                rules = rules.filter { it.name != rule.name }
                                settings.setUploaderRules(rules)
                            },
                            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                            colors = ButtonDefaults.textButtonColors(),
                        )
                    }
                }
            }
        }
        item {
            Section("白名单") {
                InfoCard { Text("白名单中的 UP 主数据不会被屏蔽；初始为「动画」分区内 UP 主。") }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextField(
                        state = whiteTs, label = "UP 主名称",
                        useLabelAsPlaceholder = true,
                        lineLimits = TextFieldLineLimits.SingleLine,
                        modifier = Modifier.weight(1f),
                    )
                    // Names are trimmed before they are checked. A blank name, or one already in
                    // the whitelist, makes the click do nothing and leaves the text in the field.
                    // Only an accepted name clears the field.
                    Button(
                        onClick = {
                            val nm = whiteTs.text.toString().trim()
                            if (nm.isNotEmpty() && nm !in whitelist) {
                                whitelist = whitelist + nm
                                settings.setWhitelist(whitelist)
                                whiteTs.setTextAndPlaceCursorAtEnd("")
                            }
                        },
                        colors = ButtonDefaults.buttonColorsPrimary(),
                    ) { Text("添加") }
                }
                // This button adds the raw artist name without trimming, and it does nothing if
                // the name is already in the list. Unlike the text field route, it leaves the
                // input field alone.
                if (curArtist.isNotEmpty()) {
                    TextButton(
                        text = "把当前 UP 主（$curArtist）加入白名单",
                        onClick = {
                            if (curArtist !in whitelist) { whitelist = whitelist + curArtist; settings.setWhitelist(whitelist) }
                        },
                        modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                    )
                }
                // Entries are shown in the order they are stored. Removing one saves the list
                // right away, and the row vanishes on the next recomposition.
                whitelist.forEach { up ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(up, style = MiuixTheme.textStyles.body1)
                        TextButton(
                            text = "移除",
                            onClick = { whitelist = whitelist - up; settings.setWhitelist(whitelist) },
                            colors = ButtonDefaults.textButtonColors(),
                        )
                    }
                }
            }
        }
        item { NavigationBarSpacer() }
    }
}
