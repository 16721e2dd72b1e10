package io.github.elvoto.bsbforpiliplus

/**
 * 设置的存储位置与跨进程接口契约。
 */
object SettingsFile {
    /** SharedPreferences 文件名（无 .xml）。 */
    const val NAME = "config"
    /** 配置的 authority。 */
    const val AUTHORITY = "io.github.elvoto.bsbforpiliplus.config"
}
