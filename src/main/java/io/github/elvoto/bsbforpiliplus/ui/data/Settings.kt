/*
 * Keeps the app's settings in one SharedPreferences file named by PREFS, exposing typed properties
 * that read with fixed defaults and write through put or putInt. Each of those writes applies the
 * edit, then makeReadable widens file permissions on the data directory, shared_prefs and the XML,
 * then push broadcasts the full settingsKv text inside this package, so another process can either
 * read the file or take the broadcast. Lists such as servers, whitelist, uploader rules and
 * category options are stored as delimited plain text and parsed again on every read. exportJson
 * and importJson move a subset of settings as JSON without the statistics, and get hands out one
 * shared instance per process.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

import io.github.elvoto.bsbforpiliplus.Prefs

/**
 * 跨进程共享偏好。
 *
 *   写入后 → [makeReadable] 放开 config.xml 的读权限
 *          → [push] 广播全部字段的 key=value 文本
 */
class Settings(context: Context) {

    /**
     * The application context is kept because the instance is held in a companion singleton that
     * outlives any activity passed to get.
     */
    private val appContext = context.applicationContext

    /** 后端列表原始文本 */
    var serversRaw: String
        get() = prefs.getString(KEY_SERVERS, DEFAULT_SERVERS) ?: DEFAULT_SERVERS
        set(v) = put { putString(KEY_SERVERS, v.trim()) }

    /**
     * Splits on commas, newlines and spaces, trims, strips trailing slashes so two entries
     * differing only by one collapse, keeps only http or https entries and removes duplicates. If
     * nothing survives, it falls back to DEFAULT_SERVERS split on commas alone, without the same
     * filtering.
     */
    fun servers(): List<String> = serversRaw.split(',', '\n', ' ')
        .map { it.trim().trimEnd('/') }
        .filter { it.startsWith("http://") || it.startsWith("https://") }
        .distinct()
        .ifEmpty { DEFAULT_SERVERS.split(",") }

    /** 跳过总开关 */
    var enable: Boolean
        get() = prefs.getBoolean(KEY_ENABLE, true)
        set(v) = put { putBoolean(KEY_ENABLE, v) }

    /** 用户 ID（写入时去除首尾空白） */
    var userId: String
        get() = prefs.getString(KEY_USER_ID, "") ?: ""
        set(v) = put { putString(KEY_USER_ID, v.trim()) }

    /** 绑定信息原始文本 */
    var bindingsRaw: String
        get() = prefs.getString(KEY_BINDINGS, "") ?: ""
        set(v) = put { putString(KEY_BINDINGS, v) }

    // ---- 跳过行为 ----
    var mode: SkipMode
        get() = SkipMode.fromWire(prefs.getString(KEY_MODE, null))
        set(v) = put { putString(KEY_MODE, v.wire) }

    // cat_options 格式: "分类id:动作值;..."（空=全用默认）
    fun categoryOptions(): Map<String, CategoryAction> {
        val raw = prefs.getString(KEY_CAT_OPTIONS, null)
        val defaults = Categories.defaults()
        // A missing or blank string returns the defaults unchanged.
        if (raw.isNullOrBlank()) return defaults
        val m = HashMap<String, CategoryAction>()
        // A token is used only when it splits into exactly two parts around a single colon, with a
        // non-empty id and an integer value; for example "a:2;b;c:x;d:1:2" keeps only a mapped
        // through CategoryAction.fromValue(2).
        raw.split(';').forEach { tok ->
            val kv = tok.split(':')
            if (kv.size == 2) {
                val id = kv[0].trim()
                val v = kv[1].trim().toIntOrNull()
                if (id.isNotEmpty() && v != null) m[id] = CategoryAction.fromValue(v)
            }
        }
        // Map addition lets parsed entries override defaults key by key, so an id absent from the
        // string keeps its default action and an id not among the defaults is still returned.
        return defaults + m
    }

    // 按 "分类id:动作值" 以 ; 拼接
    fun categoryOptionsRaw(): String =
        categoryOptions().entries.joinToString(";") { "${it.key}:${it.value.value}" }

    fun setCategoryOption(id: String, action: CategoryAction) {
        val map = categoryOptions().toMutableMap()
        map[id] = action
        // The whole string is rebuilt from Categories.all, so every known category gets an
        // explicit entry, and ids outside Categories.all that categoryOptions parsed are dropped
        // from the stored text.
        val raw = Categories.all.joinToString(";") { "${it.id}:${(map[it.id] ?: it.default).value}" }
        put { putString(KEY_CAT_OPTIONS, raw) }
    }

    /**
     * Int properties write through putInt, which follows the same apply, makeReadable and push
     * sequence as put.
     */
    var minDurationMs: Int
        get() = prefs.getInt(KEY_MIN_DUR, 0)
        set(v) = putInt(KEY_MIN_DUR, v)

    // ---- Toast ----
    var noticeEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTICE_EN, true)
        set(v) = put { putBoolean(KEY_NOTICE_EN, v) }

    var noticeDurationMs: Int
        get() = prefs.getInt(KEY_NOTICE_DUR, 3000)
        set(v) = putInt(KEY_NOTICE_DUR, v)

    var advanceNoticeMs: Int
        get() = prefs.getInt(KEY_ADVANCE, 0)
        set(v) = putInt(KEY_ADVANCE, v)

    /**
     * Stored as the enum's wire string; when the key is absent the getter passes null to fromWire.
     */
    var noticeStyle: NoticeStyle
        get() = NoticeStyle.fromWire(prefs.getString(KEY_STYLE, null))
        set(v) = put { putString(KEY_STYLE, v.wire) }

    // ---- 提示音 ----
    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND_EN, false)
        set(v) = put { putBoolean(KEY_SOUND_EN, v) }

    var soundVolume: Int
        get() = prefs.getInt(KEY_SOUND_VOL, 40)
        set(v) = putInt(KEY_SOUND_VOL, v)

    // ---- 段行为 ----
    var muteSegments: Boolean
        get() = prefs.getBoolean(KEY_MUTE_SEG, true)
        set(v) = put { putBoolean(KEY_MUTE_SEG, v) }

    var fullVideo: Boolean
        get() = prefs.getBoolean(KEY_FULL_VIDEO, true)
        set(v) = put { putBoolean(KEY_FULL_VIDEO, v) }

    var manualSkipOnFull: Boolean
        get() = prefs.getBoolean(KEY_MANUAL_SKIP, true)
        set(v) = put { putBoolean(KEY_MANUAL_SKIP, v) }

    // ---- 评分追踪 ----
    var trackView: Boolean
        get() = prefs.getBoolean(KEY_TRACK_VIEW, true)
        set(v) = put { putBoolean(KEY_TRACK_VIEW, v) }

    // ---- 诊断 ----
    var verbose: Boolean
        get() = prefs.getBoolean(KEY_VERBOSE, false)
        set(v) = put { putBoolean(KEY_VERBOSE, v) }

    // ---- 进度条上跳过段预览（默认开）----
    var overlayEnabled: Boolean
        get() = prefs.getBoolean(KEY_OVERLAY_EN, true)
        set(v) = put { putBoolean(KEY_OVERLAY_EN, v) }

    var overlayBottomDp: Int
        get() = prefs.getInt(KEY_OVERLAY_BOTTOM, 96)
        set(v) = putInt(KEY_OVERLAY_BOTTOM, v)

    // 布局模式：auto/bottom/full/page，其余值按 auto 存
    var overlayMode: String
        get() = prefs.getString(KEY_OVERLAY_MODE, "auto") ?: "auto"
        set(v) = put { putString(KEY_OVERLAY_MODE, if (v in listOf("bottom", "full", "page")) v else "auto") }

    // 布局→底距 映射："key:dp"，以 ; 分隔
    var overlayProfiles: String
        get() = prefs.getString(KEY_OVERLAY_PROFILES, "") ?: ""
        set(v) = put { putString(KEY_OVERLAY_PROFILES, v) }

    // 替换或追加某布局键的底距，返回新的映射串（不写入）
    fun mergeProfile(layoutKey: String, dp: Int): String {
        // Drops blank pieces and every entry whose text before the first colon equals layoutKey,
        // then appends the new pair at the end; for example "full:80;page:60" merged with ("full",
        // 90) returns "page:60;full:90". Nothing is saved until the caller assigns the result to
        // overlayProfiles.
        val kept = overlayProfiles.split(';')
            .filter { it.isNotBlank() }
            .filterNot { it.substringBefore(':') == layoutKey }
        return (kept + "$layoutKey:$dp").joinToString(";")
    }

    var overlayHeightDp: Int
        get() = prefs.getInt(KEY_OVERLAY_HEIGHT, 4)
        set(v) = putInt(KEY_OVERLAY_HEIGHT, v)

    var overlayOpacity: Int
        get() = prefs.getInt(KEY_OVERLAY_OPACITY, 85)
        set(v) = putInt(KEY_OVERLAY_OPACITY, v)

    var overlayPlayhead: Boolean
        get() = prefs.getBoolean(KEY_OVERLAY_PLAYHEAD, true)
        set(v) = put { putBoolean(KEY_OVERLAY_PLAYHEAD, v) }

    // 校准中标志
    var overlayCalibrating: Boolean
        get() = prefs.getBoolean(KEY_OVERLAY_CALIBRATING, false)
        set(v) = put { putBoolean(KEY_OVERLAY_CALIBRATING, v) }

    // 白名单，按行存储
    fun whitelist(): List<String> = (prefs.getString(KEY_WHITELIST, "") ?: "")
        .split('\n', ',', ' ')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /**
     * Duplicates are removed and entries joined by newlines; because whitelist() also splits on
     * commas and spaces, an entry containing either comes back as several entries.
     */
    fun setWhitelist(list: List<String>) = put { putString(KEY_WHITELIST, list.distinct().joinToString("\n")) }

    // 作者跳过规则，纯文本编码：
    //   每行 "名称|秒|启用标志"（启用标志为 0 表示停用）
    fun uploaderRules(): List<UploaderRule> = (prefs.getString(KEY_UPLOADER_RULES, "") ?: "")
        .split('\n').mapNotNull { line ->
            val p = line.split('|')
            // Lines with fewer than two fields, a non-integer seconds value or a blank name are
            // skipped.
            if (p.size < 2) return@mapNotNull null
            val n = p[0].trim()
            val s = p[1].trim().toIntOrNull() ?: return@mapNotNull null
            // The rule is disabled only when a third field exists and trims to exactly "0";
            // "name|30" with no third field gives an enabled rule of 30 seconds.
            if (n.isEmpty()) null else UploaderRule(n, s, p.getOrNull(2)?.trim() != "0")
        }

    /**
     * Writes the same pipe format uploaderRules parses, with 1 or 0 for enabled; names are written
     * as given, so a '|' or newline inside one changes how the line splits when read back.
     */
    fun setUploaderRules(rules: List<UploaderRule>) = put {
        putString(
            KEY_UPLOADER_RULES,
            rules.joinToString("\n") { "${it.name}|${it.seconds}|${if (it.enabled) 1 else 0}" },
        )
    }

    // ---- 统计 ----
    val skipCount: Int
        get() = prefs.getInt(KEY_STAT_SKIP, 0)
    /**
     * Read with getLong, so the stored value has to be a long; this class only ever writes it as
     * zero in resetStats.
     */
    val savedMs: Long
        get() = prefs.getLong(KEY_STAT_SAVED, 0L)
    val muteCount: Int
        get() = prefs.getInt(KEY_STAT_MUTE, 0)

    /** 清零统计 */
    fun resetStats() = put {
        // The three statistics and the contribution count are zeroed in one edit, so a single
        // apply and a single broadcast cover them all.
        putInt(KEY_STAT_SKIP, 0)
        putLong(KEY_STAT_SAVED, 0L)
        putInt(KEY_STAT_MUTE, 0)
        putInt(KEY_STAT_CONTRIB, 0)
    }

    // ---- 贡献计数 ----
    val contributed: Int
        get() = prefs.getInt(KEY_STAT_CONTRIB, 0)
    fun addContribution(delta: Int = 1) = put {
        // Reads the current count from prefs, not from the pending editor, then adds delta, which
        // defaults to 1 and may be negative; no bound is checked, so the sum wraps past
        // Int.MAX_VALUE.
        putInt(KEY_STAT_CONTRIB, prefs.getInt(KEY_STAT_CONTRIB, 0) + delta)
    }

    // ---- 当前视频数据缓存 ----
    fun currentVideo(): CurrentVideo {
        // Any exception while reading or parsing the segment JSON is turned into an empty list, so
        // a malformed cache still returns the scalar fields.
        val segs = runCatching {
            val raw = prefs.getString(KEY_CUR_SEGMENTS, "") ?: ""
            // A blank string returns early so JSONArray is never asked to parse empty text.
            if (raw.isBlank()) return@runCatching emptyList<CurrentSegment>()
            parseSegments(raw)
        }.getOrDefault(emptyList())
        // Missing keys come back as 0 or empty strings rather than failing.
        return CurrentVideo(
            cid = prefs.getLong(KEY_CUR_CID, 0L),
            bvid = prefs.getString(KEY_CUR_BVID, "") ?: "",
            title = prefs.getString(KEY_CUR_TITLE, "") ?: "",
            artist = prefs.getString(KEY_CUR_ARTIST, "") ?: "",
            durationMs = prefs.getLong(KEY_CUR_DUR, 0L),
            positionMs = prefs.getLong(KEY_CUR_POS, 0L),
            segments = segs,
            ts = prefs.getLong(KEY_CUR_TS, 0L),
        )
    }

    private fun parseSegments(raw: String): List<CurrentSegment> {
        // JSONArray throws on text that is not an array and getJSONObject throws on an element
        // that is not an object; currentVideo then discards every segment, including ones parsed
        // before the bad element.
        val arr = JSONArray(raw)
        val out = ArrayList<CurrentSegment>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The opt getters give an empty string or 0 for a missing field, so a partial object
            // still yields a segment.
            out.add(
                CurrentSegment(
                    category = o.optString("category"),
                    actionType = o.optString("actionType"),
                    startMs = o.optLong("startMs"),
                    endMs = o.optLong("endMs"),
                    uuid = o.optString("uuid"),
                    votes = o.optInt("votes"),
                ),
            )
        }
        return out
    }

    // ---- 整包导出 / 导入（JSON）----
    // 设置项 + servers/user_id/bindings/whitelist/uploader_rules/cat_options；不含统计。version=2。
    fun exportJson(): String {
        // Only the listed keys are written; overlay settings, verbose, the current-video cache and
        // statistics are left out.
        val o = JSONObject()
        // The version is fixed at 2, and importJson never reads it.
        o.put("version", 2)
        o.put(KEY_ENABLE, enable)
        o.put(KEY_MODE, mode.wire)
        o.put(KEY_MIN_DUR, minDurationMs)
        o.put(KEY_NOTICE_EN, noticeEnabled)
        o.put(KEY_NOTICE_DUR, noticeDurationMs)
        o.put(KEY_ADVANCE, advanceNoticeMs)
        o.put(KEY_STYLE, noticeStyle.wire)
        o.put(KEY_SOUND_EN, soundEnabled)
        o.put(KEY_SOUND_VOL, soundVolume)
        o.put(KEY_MUTE_SEG, muteSegments)
        o.put(KEY_FULL_VIDEO, fullVideo)
        o.put(KEY_MANUAL_SKIP, manualSkipOnFull)
        o.put(KEY_TRACK_VIEW, trackView)
        // The stored server text is exported as is, not the filtered list from servers().
        o.put(KEY_SERVERS, serversRaw)
        o.put(KEY_USER_ID, userId)
        o.put(KEY_BINDINGS, bindingsRaw)
        // These three are exported as raw stored strings so an import puts back exactly what was
        // saved; a missing key exports as an empty string.
        o.put(KEY_WHITELIST, prefs.getString(KEY_WHITELIST, ""))
        o.put(KEY_UPLOADER_RULES, prefs.getString(KEY_UPLOADER_RULES, ""))
        o.put(KEY_CAT_OPTIONS, prefs.getString(KEY_CAT_OPTIONS, ""))
        // 统计不导出（运行数据）
        return o.toString(2)
    }

    /**
     * Parsing and every typed get run inside runCatching, so malformed text or a field of the
     * wrong type returns a failed Result instead of throwing.
     */
    fun importJson(text: String): Result<Unit> = runCatching {
        val o = JSONObject(text)
        // 缺字段不覆盖当前值
        put {
            // If any get inside this block throws, put never reaches apply, so an import is stored
            // completely or not at all. Mode and style strings are stored without checks and only
            // go through fromWire when read.
            if (o.has(KEY_ENABLE)) putBoolean(KEY_ENABLE, o.getBoolean(KEY_ENABLE))
            if (o.has(KEY_MODE)) putString(KEY_MODE, o.getString(KEY_MODE))
            if (o.has(KEY_MIN_DUR)) putInt(KEY_MIN_DUR, o.getInt(KEY_MIN_DUR))
            if (o.has(KEY_NOTICE_EN)) putBoolean(KEY_NOTICE_EN, o.getBoolean(KEY_NOTICE_EN))
            if (o.has(KEY_NOTICE_DUR)) putInt(KEY_NOTICE_DUR, o.getInt(KEY_NOTICE_DUR))
            if (o.has(KEY_ADVANCE)) putInt(KEY_ADVANCE, o.getInt(KEY_ADVANCE))
            if (o.has(KEY_STYLE)) putString(KEY_STYLE, o.getString(KEY_STYLE))
            if (o.has(KEY_SOUND_EN)) putBoolean(KEY_SOUND_EN, o.getBoolean(KEY_SOUND_EN))
            if (o.has(KEY_SOUND_VOL)) putInt(KEY_SOUND_VOL, o.getInt(KEY_SOUND_VOL))
            if (o.has(KEY_MUTE_SEG)) putBoolean(KEY_MUTE_SEG, o.getBoolean(KEY_MUTE_SEG))
            if (o.has(KEY_FULL_VIDEO)) putBoolean(KEY_FULL_VIDEO, o.getBoolean(KEY_FULL_VIDEO))
            if (o.has(KEY_MANUAL_SKIP)) putBoolean(KEY_MANUAL_SKIP, o.getBoolean(KEY_MANUAL_SKIP))
            if (o.has(KEY_TRACK_VIEW)) putBoolean(KEY_TRACK_VIEW, o.getBoolean(KEY_TRACK_VIEW))
            if (o.has(KEY_SERVERS)) putString(KEY_SERVERS, o.getString(KEY_SERVERS))
            if (o.has(KEY_USER_ID)) putString(KEY_USER_ID, o.getString(KEY_USER_ID))
            if (o.has(KEY_BINDINGS)) putString(KEY_BINDINGS, o.getString(KEY_BINDINGS))
            if (o.has(KEY_WHITELIST)) putString(KEY_WHITELIST, o.getString(KEY_WHITELIST))
            if (o.has(KEY_UPLOADER_RULES)) putString(KEY_UPLOADER_RULES, o.getString(KEY_UPLOADER_RULES))
            if (o.has(KEY_CAT_OPTIONS)) putString(KEY_CAT_OPTIONS, o.getString(KEY_CAT_OPTIONS))
        }
    }

    // ---- 读写 ----
    val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 写 + 授权可读 + 全量广播。 */
    fun putInt(key: String, value: Int) {
        // push builds its text through the getters, which see an applied change in memory at once,
        // so the broadcast already carries the new value.
        prefs.edit().also { it.putInt(key, value); it.apply() }
        makeReadable()
        push()
    }

    /** 批量写 + 授权可读 + 全量广播。 */
    private inline fun put(block: SharedPreferences.Editor.() -> Unit) {
        // If block throws, apply, makeReadable and push are all skipped, so nothing from that
        // block is stored or broadcast.
        prefs.edit().apply { block(this); apply() }
        makeReadable()
        push()
    }

    /**
     * 将本地设置编码为每行一条的 key=value 文本。
     */
    fun settingsKv(): String = buildString {
        // A null value prints as empty. Whitelist and uploader rules are newline-joined and
        // written unescaped, so for them the text is not one entry per line.
        fun kv(k: String, v: Any?) { append(k).append('=').append(v ?: "").append('\n') }
        // Unlike exportJson, this also carries the overlay settings, the calibration flag and
        // verbose.
        kv(KEY_ENABLE, enable)
        kv(KEY_MODE, mode.wire)
        // Category options are merged with the defaults first, so every default category appears
        // even when nothing was stored.
        kv(KEY_CAT_OPTIONS, categoryOptionsRaw())
        kv(KEY_MIN_DUR, minDurationMs)
        kv(KEY_NOTICE_EN, noticeEnabled)
        kv(KEY_NOTICE_DUR, noticeDurationMs)
        kv(KEY_ADVANCE, advanceNoticeMs)
        kv(KEY_STYLE, noticeStyle.wire)
        kv(KEY_SOUND_EN, soundEnabled)
        kv(KEY_SOUND_VOL, soundVolume)
        kv(KEY_MUTE_SEG, muteSegments)
        kv(KEY_FULL_VIDEO, fullVideo)
        kv(KEY_MANUAL_SKIP, manualSkipOnFull)
        kv(KEY_TRACK_VIEW, trackView)
        kv(KEY_OVERLAY_EN, overlayEnabled)
        kv(KEY_OVERLAY_HEIGHT, overlayHeightDp)
        kv(KEY_OVERLAY_BOTTOM, overlayBottomDp)
        kv(KEY_OVERLAY_MODE, overlayMode)
        kv(KEY_OVERLAY_PROFILES, overlayProfiles)
        kv(KEY_OVERLAY_OPACITY, overlayOpacity)
        kv(KEY_OVERLAY_PLAYHEAD, overlayPlayhead)
        kv(KEY_OVERLAY_CALIBRATING, overlayCalibrating)
        // 源配置
        kv(KEY_SERVERS, servers().joinToString(","))
        // 偏好
        kv(KEY_USER_ID, userId)
        // The whitelist is sent normalised, trimmed and without blanks, rather than as stored.
        kv(KEY_WHITELIST, whitelist().joinToString("\n"))
        // Uploader rules are parsed and written again, so lines that uploaderRules rejects never
        // reach the broadcast.
        kv(KEY_UPLOADER_RULES, uploaderRules().joinToString("\n") { "${it.name}|${it.seconds}|${if (it.enabled) 1 else 0}" })
        kv(KEY_BINDINGS, bindingsRaw)
        kv(KEY_VERBOSE, verbose)
    }

    /** 把全部设置（[settingsKv]）广播给本包；失败时静默忽略。 */
    fun push() {
        // setPackage limits delivery to receivers in this app's package, and the whole settings
        // text travels as one string extra under EXTRA_OP. Any exception from building or sending
        // is swallowed.
        runCatching {
            val intent = Intent(ACTION_SETTINGS).setPackage(appContext.packageName)
                .putExtra(EXTRA_OP, settingsKv())
            appContext.sendBroadcast(intent)
        }
    }

    /**
     * 把 config.xml 设为世界可读、数据目录与 shared_prefs 目录设为可执行，供其他进程直接读取；失败时静默忽略。
     */
    fun makeReadable() {
        // setExecutable(true, false) gives every user search permission on both directories so
        // other processes can reach the file, and setReadable(true, false) lets every user read
        // the XML. These calls report failure by returning false, so only thrown exceptions reach
        // runCatching.
        runCatching {
            val dataDir = File(appContext.applicationInfo.dataDir)
            val sp = File(dataDir, "shared_prefs")
            val xml = File(sp, "$PREFS.xml")
            dataDir.setExecutable(true, false)
            sp.setExecutable(true, false)
            xml.setReadable(true, false)
        }
    }

    /**
     * The KEY_ strings are the names used in the XML, the broadcast text and the export JSON
     * alike, so renaming one changes all three formats.
     */
    companion object {
        private const val PREFS = "config"
        const val TARGET_PKG = "com.example.piliplus"
        const val ACTION_SETTINGS = "io.github.elvoto.bsbforpiliplus.SETTINGS"
        const val ACTION_CALIBRATE = "io.github.elvoto.bsbforpiliplus.CALIBRATE"
        const val ACTION_FOREGROUND = "io.github.elvoto.bsbforpiliplus.FOREGROUND"

        private const val KEY_ENABLE = "enable"
        private const val KEY_MODE = "skip_mode"
        private const val KEY_CAT_OPTIONS = "cat_options"
        private const val KEY_MIN_DUR = "min_duration_ms"
        private const val KEY_NOTICE_EN = "notice_enabled"
        private const val KEY_NOTICE_DUR = "notice_duration_ms"
        private const val KEY_ADVANCE = "advance_notice_ms"
        private const val KEY_STYLE = "notice_style"
        private const val KEY_SOUND_EN = "sound_enabled"
        private const val KEY_SOUND_VOL = "sound_volume"
        private const val KEY_MUTE_SEG = "mute_segments"
        private const val KEY_FULL_VIDEO = "full_video"
        private const val KEY_MANUAL_SKIP = "manual_skip_on_full"
        // 诊断日志开关（默认关）
        private const val KEY_VERBOSE = "verbose"
        // 评分追踪开关
        private const val KEY_TRACK_VIEW = "track_view"
        // 进度条上跳过段预览（默认开）
        private const val KEY_OVERLAY_EN = "overlay_enabled"
        private const val KEY_OVERLAY_HEIGHT = "overlay_height_dp"
        private const val KEY_OVERLAY_BOTTOM = "overlay_bottom_dp"
        private const val KEY_OVERLAY_MODE = "overlay_mode"
        private const val KEY_OVERLAY_PROFILES = "overlay_profiles"
        private const val KEY_OVERLAY_OPACITY = "overlay_opacity"
        private const val KEY_OVERLAY_PLAYHEAD = "overlay_playhead"
        // 校准中标志
        private const val KEY_OVERLAY_CALIBRATING = "overlay_calibrating"

        private const val KEY_WHITELIST = "whitelist"          // 白名单（每行一个）
        private const val KEY_UPLOADER_RULES = "uploader_rules" // 作者规则
        private const val KEY_USER_ID = "user_id"
        private const val KEY_BINDINGS = "bindings"
        private const val KEY_SERVERS = "servers"             // 后端列表
        /**
         * servers() splits this fallback on commas only.
         */
        const val DEFAULT_SERVERS = Prefs.DEFAULT_SERVERS

        // ---- 当前视频缓存 ----
        private const val KEY_CUR_CID = "cur_cid"
        private const val KEY_CUR_BVID = "cur_bvid"
        private const val KEY_CUR_TITLE = "cur_title"
        private const val KEY_CUR_ARTIST = "cur_artist"
        private const val KEY_CUR_DUR = "cur_duration_ms"
        private const val KEY_CUR_POS = "cur_pos_ms"
        private const val KEY_CUR_SEGMENTS = "cur_segments"   // JSON 数组
        private const val KEY_CUR_TS = "cur_ts"

        // ---- 统计 ----
        private const val KEY_STAT_SKIP = "stat_skip"          // 自动跳过次数
        private const val KEY_STAT_SAVED = "stat_saved_ms"     // 累计跳过时长(ms)
        private const val KEY_STAT_MUTE = "stat_mute"          // 累计静音段数
        private const val KEY_STAT_CONTRIB = "stat_contributed" // 贡献次数

        const val ACTION_SETTINGS_REQUEST = "io.github.elvoto.bsbforpiliplus.SETTINGS_REQUEST"
        /**
         * Extra name under which push sends the settingsKv text.
         */
        private const val EXTRA_OP = "kv"

        const val ACTION_CURRENT = "io.github.elvoto.bsbforpiliplus.CURRENT"

        const val ACTION_STATS = "io.github.elvoto.bsbforpiliplus.STATS"

        const val ACTION_SKIP_NOW = "io.github.elvoto.bsbforpiliplus.SKIP_NOW"
        const val ACTION_SKIP_TO = "io.github.elvoto.bsbforpiliplus.SKIP_TO"
        const val ACTION_SKIP_NOW_NATIVE = "io.github.elvoto.bsbforpiliplus.SKIP_NOW_NATIVE"
        const val ACTION_SKIP_TO_NATIVE = "io.github.elvoto.bsbforpiliplus.SKIP_TO_NATIVE"
        const val ACTION_SETTINGS_NATIVE = "io.github.elvoto.bsbforpiliplus.SETTINGS_NATIVE"

        @Volatile private var instance: Settings? = null
        fun get(context: Context): Settings = instance ?: synchronized(this) {
            instance ?: Settings(context).also { instance = it }
        }
    }
}
