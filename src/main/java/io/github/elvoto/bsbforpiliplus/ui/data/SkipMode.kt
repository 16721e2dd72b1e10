/*
 * Names the three skip behaviours whose wire strings are stored under Keys.SKIP_MODE.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

/** The skip behaviour. [wire] is the SharedPreferences string; [label] is the UI label. */
enum class SkipMode(val wire: String, val label: String) {
    AUTO("auto", "自动跳过"),
    MANUAL("manual", "手动确认"),
    OFF("off", "全部关闭");

    companion object {
        /**
         * Null or unrecognised strings fall back to AUTO, so a missing setting yields AUTO rather
         * than OFF.
         */
        fun fromWire(value: String?): SkipMode = values().firstOrNull { it.wire == value } ?: AUTO
    }
}
