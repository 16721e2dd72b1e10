/*
 * Describes one entry of the category table in Categories.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

data class CategoryMeta(
    val id: String,
    val label: String,
    val actions: List<String>,      // supported: skip / mute / full / poi
    val default: CategoryAction,
)
