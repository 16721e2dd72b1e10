/*
 * Pairs each per-category action with a stored integer and a UI label.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

enum class CategoryAction(val value: Int, val label: String) {
    DISABLED(-1, "关闭"),
    PROMPT(0, "只提示"),
    MANUAL(1, "手动跳过"),
    AUTO(2, "自动跳过");

    companion object {
        /**
         * Any unmatched integer, such as 5, falls back to DISABLED.
         */
        fun fromValue(value: Int): CategoryAction = values().firstOrNull { it.value == value } ?: DISABLED
    }
}
