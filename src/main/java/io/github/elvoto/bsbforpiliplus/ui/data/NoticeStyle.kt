/*
 * Names the two skip-notice styles whose wire strings are stored under Keys.NOTICE_STYLE.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

/** Skip-notice overlay style. [wire] is the SharedPreferences string; [label] is the UI label. */
enum class NoticeStyle(val wire: String, val label: String) {
    FULL("full", "完整提示"),
    MINI("mini", "迷你提示");

    companion object {
        /**
         * Null or unrecognised strings, such as "compact", fall back to FULL.
         */
        fun fromWire(value: String?): NoticeStyle = values().firstOrNull { it.wire == value } ?: FULL
    }
}
