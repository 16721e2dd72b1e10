/*
 * Holds the fixed table of segment categories, each with an id, a Chinese UI label, the action
 * types it supports and a default CategoryAction; label and defaults get their results by scanning
 * this table.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

object Categories {
    /**
     * Entries are listed in declaration order, and that is the order callers see when they
     * iterate. If an id were repeated, label would return the first entry's label while defaults
     * would keep the last entry's action.
     */
    val all: List<CategoryMeta> = listOf(
        CategoryMeta("sponsor", "赞助推广", listOf("skip", "mute", "full"), CategoryAction.AUTO),
        CategoryMeta("selfpromo", "自我推广 / 引流", listOf("skip", "mute", "full"), CategoryAction.AUTO),
        CategoryMeta("exclusive_access", "付费内容", listOf("full"), CategoryAction.AUTO),
        CategoryMeta("interaction", "三连 / 关注 / 互动", listOf("skip", "mute"), CategoryAction.AUTO),
        CategoryMeta("poi_highlight", "高能看点", listOf("poi"), CategoryAction.PROMPT),
        CategoryMeta("intro", "片头", listOf("skip", "mute"), CategoryAction.PROMPT),
        CategoryMeta("outro", "片尾", listOf("skip", "mute"), CategoryAction.PROMPT),
        CategoryMeta("preview", "预览 / 回顾", listOf("skip", "mute"), CategoryAction.DISABLED),
        CategoryMeta("padding", "凑数 / 填充", listOf("skip"), CategoryAction.PROMPT),
        CategoryMeta("filler", "离题 / 闲话", listOf("skip", "mute"), CategoryAction.DISABLED),
        CategoryMeta("jumpscare", "惊吓片段", listOf("mute"), CategoryAction.DISABLED),
        CategoryMeta("music_offtopic", "非音乐部分", listOf("skip"), CategoryAction.DISABLED),
        CategoryMeta("aigc", "AIGC 生成内容", listOf("full"), CategoryAction.DISABLED),
    )

    /**
     * Unknown ids fall back to the id itself, so label("foo") returns "foo".
     */
    fun label(id: String): String = all.firstOrNull { it.id == id }?.label ?: id
    /**
     * Builds an id-to-default map, for example "sponsor" to AUTO and "preview" to DISABLED; no
     * entry defaults to MANUAL.
     */
    fun defaults(): Map<String, CategoryAction> = all.associate { it.id to it.default }
}
