/*
 * Immutable value holding a name, a seconds count and an enabled flag.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

data class UploaderRule(val name: String, val seconds: Int, val enabled: Boolean)
