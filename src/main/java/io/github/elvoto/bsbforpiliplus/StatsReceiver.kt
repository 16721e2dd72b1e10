/*
 * Handles broadcasts from the Hook, choosing the work by the intent action: it updates counters,
 * current-video fields, calibration and foreground flags in the Settings prefs, or answers a
 * settings request with push(). Skip, settings and seek commands are re-sent as new broadcasts
 * restricted to the com.example.piliplus package. Actions that match no branch are ignored. Each
 * handler reads its extras with defaults, so a missing extra never throws.
 */
package io.github.elvoto.bsbforpiliplus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.elvoto.bsbforpiliplus.ui.data.Settings

/**
 * 接收 Hook 通过广播上报的统计、当前视频与设置请求，写入本应用的 prefs（Settings.*）
 * 或转发给目标 App。
 */
class StatsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val s = Settings.get(context)
        when (intent.action) {
            "io.github.elvoto.bsbforpiliplus.STATS" -> handleStats(s, intent)
            "io.github.elvoto.bsbforpiliplus.CURRENT" -> handleCurrent(s, intent)
            "io.github.elvoto.bsbforpiliplus.SETTINGS_REQUEST" -> s.push()
            "io.github.elvoto.bsbforpiliplus.CALIBRATE" -> {
                // The default of -1 sends a missing dp to the exit-calibration branch. A dp of 0
                // still counts as a valid calibration value.
                val dp = intent.getIntExtra("dp", -1)
                if (dp >= 0) {
                    s.putInt("overlay_bottom_dp", dp)
                    // 同时带 layout 时，把标定写入该布局档位
                    val layout = intent.getStringExtra("layout")
                    // A null or empty layout leaves the profiles untouched, so only
                    // overlay_bottom_dp changes.
                    if (!layout.isNullOrEmpty()) s.overlayProfiles = s.mergeProfile(layout, dp)
                } else {
                    // 无有效 dp：退出标定
                    s.overlayCalibrating = false
                }
                // push() runs after either branch, so the calibration change is always sent out.
                s.push()
            }
            "io.github.elvoto.bsbforpiliplus.SKIP_NOW" -> forwardSkip(context)
            "io.github.elvoto.bsbforpiliplus.SETTINGS" -> forwardSettings(context, intent)
            "io.github.elvoto.bsbforpiliplus.SKIP_TO" -> forwardSkipTo(context, intent)
            "io.github.elvoto.bsbforpiliplus.FOREGROUND" ->
                s.prefs.edit().putBoolean("cur_fg", intent.getBooleanExtra("foreground", false)).apply()
        }
    }

    // 把立即跳过请求转发给目标 App
    private fun forwardSkip(context: Context) {
        val native = Intent("io.github.elvoto.bsbforpiliplus.SKIP_NOW_NATIVE").setPackage("com.example.piliplus")
        // runCatching drops any exception from sendBroadcast, so a failed forward goes unreported.
        runCatching { context.sendBroadcast(native) }
    }

    // 把设置键值转发给目标 App
    private fun forwardSettings(context: Context, intent: Intent) {
        // Without a kv extra nothing is forwarded.
        val kv = intent.getStringExtra("kv") ?: return
        val native = Intent("io.github.elvoto.bsbforpiliplus.SETTINGS_NATIVE")
            .setPackage("com.example.piliplus").putExtra("kv", kv)
        runCatching { context.sendBroadcast(native) }
    }

    // 把跳转位置转发给目标 App
    private fun forwardSkipTo(context: Context, intent: Intent) {
        // A missing positionMs is forwarded as 0.
        val native = Intent("io.github.elvoto.bsbforpiliplus.SKIP_TO_NATIVE")
            .setPackage("com.example.piliplus").putExtra("positionMs", intent.getLongExtra("positionMs", 0L))
        runCatching { context.sendBroadcast(native) }
    }

    private fun handleStats(s: Settings, intent: Intent) {
        val saved = intent.getLongExtra("savedMs", 0L)
        // A missing or unknown kind matches neither branch, so an empty edit is applied.
        val kind = intent.getStringExtra("kind") ?: ""
        s.prefs.edit().apply {
            if (kind == "skip") {
                // Writes the current count plus one, so a skipCount of 3 becomes 4. A savedMs of
                // 10000 plus 1500 saved becomes 11500.
                putInt("stat_skip", s.skipCount + 1)
                putLong("stat_saved_ms", s.savedMs + saved)
            } else if (kind == "mute") {
                putInt("stat_mute", s.muteCount + 1)
            }
        }.apply()
    }

    private fun handleCurrent(s: Settings, intent: Intent) {
        s.prefs.edit().apply {
            // Missing extras are stored as 0 or "", so each broadcast replaces every field from
            // the previous one.
            putLong("cur_cid", intent.getLongExtra("cid", 0L))
            putString("cur_bvid", intent.getStringExtra("bvid") ?: "")
            putString("cur_title", intent.getStringExtra("title") ?: "")
            putString("cur_artist", intent.getStringExtra("artist") ?: "")
            putLong("cur_duration_ms", intent.getLongExtra("durationMs", 0L))
            putLong("cur_pos_ms", intent.getLongExtra("positionMs", 0L))
            putString("cur_segments", intent.getStringExtra("segments") ?: "")
            // Records the receive time in wall-clock milliseconds.
            putLong("cur_ts", System.currentTimeMillis())
        }.apply()
        // 写入后重新把 prefs 设为可读
        s.makeReadable()
    }
}
