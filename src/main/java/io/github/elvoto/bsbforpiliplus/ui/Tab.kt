/*
 * Lists the four navigation tabs, each pairing the label shown in both bars with its Miuix icon;
 * declaration order fixes the bar order and each tab's selection index.
 */
package io.github.elvoto.bsbforpiliplus.ui

import androidx.compose.ui.graphics.vector.ImageVector

import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Blocklist
import top.yukonga.miuix.kmp.icon.extended.Layers
import top.yukonga.miuix.kmp.icon.extended.Play
import top.yukonga.miuix.kmp.icon.extended.Tune

enum class Tab(val title: String, val icon: ImageVector) {
    SKIP("跳过", MiuixIcons.Play),
    CATEGORIES("分类", MiuixIcons.Layers),
    RULES("UP 主规则", MiuixIcons.Blocklist),
    SETTINGS("设置", MiuixIcons.Tune),
}
