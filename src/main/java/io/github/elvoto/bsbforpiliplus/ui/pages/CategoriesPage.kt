/*
 * Renders one dropdown section per entry in Categories.all so the user can pick a CategoryAction
 * for each category. A snapshot map, seeded once from settings.categoryOptions(), supplies the
 * selected values. Each change is written to that map, which recomposes the page, and to settings,
 * which stores it.
 */
package io.github.elvoto.bsbforpiliplus.ui.pages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.elvoto.bsbforpiliplus.ui.MiuixPage
import io.github.elvoto.bsbforpiliplus.ui.Section
import io.github.elvoto.bsbforpiliplus.ui.data.Categories
import io.github.elvoto.bsbforpiliplus.ui.data.CategoryAction
import io.github.elvoto.bsbforpiliplus.ui.data.Settings

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun CategoriesPage(settings: Settings, innerPadding: PaddingValues) {
    // Because remember has no keys, settings are read only on first composition; later changes
    // made elsewhere are not picked up here.
    val options = remember { mutableStateMapOf<String, CategoryAction>().apply { putAll(settings.categoryOptions()) } }
    MiuixPage(innerPadding) {
        item { Text("关闭：直接跳过。提交：打开弹窗并预填该类型（由其他 App ）。", style = MiuixTheme.textStyles.footnote1) }

        for (meta in Categories.all) {
            item(key = meta.id) {
                Section(meta.label) {
                    val choices = CategoryAction.entries
                    val serverHint = "服务端动作类型：" + meta.actions.joinToString(" / ")
                    // A category with no stored choice shows its default.
                    val current = options[meta.id] ?: meta.default
                    // If current is not among the entries, indexOf returns -1 and coerceAtLeast
                    // shows the first item instead. The callback index always points into choices,
                    // because items is built from that same list.
                    OverlayDropdownPreference(
                        title = "处理方式",
                        summary = serverHint,
                        items = choices.map { it.label },
                        selectedIndex = choices.indexOf(current).coerceAtLeast(0),
                        onSelectedIndexChange = {
                            val action = choices[it]
                            options[meta.id] = action
                            settings.setCategoryOption(meta.id, action)
                        },
                    )
                }
            }
        }

        item { Spacer(Modifier.height(16.dp)) }
    }
}
