/*
 * Resolves each module setting from three sources in a fixed order: the in-process OVERRIDE map,
 * then the XSharedPreferences file, then a default given by each typed getter. One shared instance
 * is created lazily by get(). Its constructor and reload() refresh the file and, at most every
 * five seconds, copy the module provider's rows into OVERRIDE, and applyKv merges lines pushed
 * from the settings UI into the same map. The typed getters clamp numbers to fixed ranges and
 * parse compact text formats for servers, category options, the whitelist, uploader rules and cid
 * bindings.
 */
package io.github.elvoto.bsbforpiliplus;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import de.robv.android.xposed.XSharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed view of module settings. Values come from {@link XSharedPreferences}
 * and from the module's settings provider; a small in-process map holds the
 * provider values and settings pushed live from the module UI. Built-in
 * fallbacks cover the first run.
 */
public final class Prefs {

    public static final String MODULE_PKG = "io.github.elvoto.bsbforpiliplus";
    public static final String FILE = "config";

    /**
     * Values returned by optionFor; OPTION_DISABLED (-1) makes SegmentRepository.parse drop every
     * segment of that category.
     */
    public static final int OPTION_PROMPT = 0;
    public static final int OPTION_MANUAL = 1;
    public static final int OPTION_AUTO = 2;
    public static final int OPTION_DISABLED = -1;

    public static final String KEY_ENABLE = "enable";
    public static final String KEY_SKIP_MODE = "skip_mode";
    public static final String KEY_MIN_DURATION_MS = "min_duration_ms";
    public static final String KEY_NOTICE_ENABLED = "notice_enabled";
    public static final String KEY_NOTICE_DURATION_MS = "notice_duration_ms";
    public static final String KEY_ADVANCE_NOTICE_MS = "advance_notice_ms";
    public static final String KEY_NOTICE_STYLE = "notice_style"; // full | mini
    public static final String KEY_SOUND_ENABLED = "sound_enabled";
    public static final String KEY_SOUND_VOLUME = "sound_volume"; // 0-100
    public static final String KEY_MUTE_SEGMENTS = "mute_segments";
    public static final String KEY_FULL_VIDEO = "full_video";
    public static final String KEY_TRACK_VIEW = "track_view";
    public static final String KEY_VERBOSE = "verbose";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_SERVERS = "servers";
    public static final String KEY_CATEGORY_OPTIONS = "cat_options";
    public static final String KEY_WHITELIST = "whitelist";
    public static final String KEY_UPLOADER_RULES = "uploader_rules"; // "name|秒数|启用0/1" 每行一条
    public static final String KEY_MANUAL_SKIP_ON_FULL = "manual_skip_on_full";

    // Statistics / runtime state keys.
    public static final String KEY_STAT_SKIP = "stat_skip";
    public static final String KEY_STAT_MUTE = "stat_mute";
    public static final String KEY_STAT_SAVED_MS = "stat_saved_ms";
    public static final String KEY_STAT_CONTRIBUTED = "stat_contributed";
    public static final String KEY_CUR_TITLE = "cur_title";
    public static final String KEY_CUR_ARTIST = "cur_artist";
    public static final String KEY_CUR_POS_MS = "cur_pos_ms";
    public static final String KEY_CUR_DURATION_MS = "cur_duration_ms";
    public static final String KEY_CUR_TS = "cur_ts";
    public static final String KEY_CUR_BVID = "cur_bvid";
    public static final String KEY_CUR_CID = "cur_cid";
    public static final String KEY_CUR_SEGMENTS = "cur_segments";
    public static final String KEY_BINDINGS = "bindings"; // 手动 BV 绑定，"cid=BVxxx" 每行一条

    /**
     * The same thirteen names, in the same order, as the keys of DEFAULT_CATEGORY_OPTIONS.
     */
    public static final List<String> ALL_CATEGORIES = Arrays.asList(
            "sponsor", "selfpromo", "exclusive_access", "interaction",
            "poi_highlight", "intro", "outro", "preview", "padding",
            "filler", "jumpscare", "music_offtopic", "aigc");

    /**
     * Comma-separated; servers() splits it on ',' when the configured list yields no usable entry.
     */
    public static final String DEFAULT_SERVERS =
            "https://bsb.mugendaimewtype.com,https://bsb.prts.cc,https://www.bsbsb.top";
    /**
     * "category:option" pairs joined by ';', where each option is one of the OPTION_* values.
     */
    private static final String DEFAULT_CATEGORY_OPTIONS =
            "sponsor:2;selfpromo:2;exclusive_access:2;interaction:2;"
                    + "poi_highlight:0;intro:0;outro:0;preview:-1;padding:0;"
                    + "filler:-1;jumpscare:-1;music_offtopic:-1;aigc:-1";

    /**
     * volatile so that a thread passing the unlocked null check in get() sees a fully constructed
     * instance.
     */
    private static volatile Prefs instance;
    // In-process overrides filled from the module provider and from live pushes of
    // the module settings UI; they take precedence over the settings file.
    private static final ConcurrentHashMap<String, String> OVERRIDE = new ConcurrentHashMap<>();

    private final XSharedPreferences prefs;
    private long nextProviderRead;   // elapsedRealtime of next allowed provider re-read
    private boolean providerLogged;  // log the first successful provider load once

    /**
     * Double-checked locking: the constructor runs at most once, and later calls skip the lock.
     */
    public static Prefs get() {
        if (instance == null) {
            synchronized (Prefs.class) {
                if (instance == null) instance = new Prefs();
            }
        }
        return instance;
    }

    private Prefs() {
        XSharedPreferences p;
        try {
            // If creating the file reader or makeWorldReadable throws, a second reader is built
            // without that call.
            p = new XSharedPreferences(MODULE_PKG, FILE);
            p.makeWorldReadable();
        } catch (Throwable t) {
            p = new XSharedPreferences(MODULE_PKG, FILE);
        }
        prefs = p;
        reload();                 // XSharedPreferences file + the module's settings provider
    }

    /** Re-read the settings file and the module's settings provider. */
    public void reload() {
        // A failed file reload is swallowed so that the provider is still read and earlier values
        // stay in place.
        try {
            prefs.reload();
        } catch (Throwable t) {
            // ignored
        }
        loadFromProvider();
    }

    // Throttled (5 s) read of the module's ContentProvider; its values go into OVERRIDE
    // and take precedence over the settings file / built-in defaults.
    private void loadFromProvider() {
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the throttle.
        long now = SystemClock.elapsedRealtime();
        if (now < nextProviderRead) return;
        // The window moves forward before the context check, so a missing context or a failed
        // query also waits five seconds; e.g. a read at 1000 ms sets 6000 ms, and a call at 3000
        // ms returns at once.
        nextProviderRead = now + 5000L;
        Context ctx = SkipEngine.currentContext();
        // The URI resolves to the authority MODULE_PKG + ".config" with path "kv".
        if (ctx == null) return; // no context yet; use file + live pushes
        Cursor c = null;
        try {
            Uri uri = Uri.parse("content://" + MODULE_PKG + ".config/kv");
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c == null) return;
            int n = 0;
            if (c.moveToFirst()) {
                do {
                    // Column 0 is the key and column 1 the value, and rows with either null are
                    // skipped. Entries are only added or overwritten here, so a key that later
                    // vanishes from the provider keeps its last value in this process.
                    String k = c.getString(0);
                    String v = c.getString(1);
                    if (k != null && v != null) {
                        OVERRIDE.put(k, v);
                        n++;
                    }
                } while (c.moveToNext());
                // Logged at most once per instance, and only after a read that yielded at least
                // one key.
                if (!providerLogged && n > 0) {
                    providerLogged = true;
                    XLog.i("settings loaded from the module provider (" + n + " keys)");
                }
            }
        } catch (Throwable t) {
            // Logged on every throttled attempt that throws, including a missing provider.
            XLog.w("module provider unavailable: " + t);
        } finally {
            try {
                if (c != null) c.close();
            } catch (Throwable ignore) {
                // ignored
            }
        }
    }

    /**
     * Apply settings pushed by the module UI (line-delimited key=value).
     */
    public void applyKv(String data) {
        // Lines are split on runs of CR/LF, so blank lines disappear. The key is the trimmed text
        // before the first '=', and the value is the rest, untrimmed, so "a=b=c" stores key "a"
        // with value "b=c". Lines with no '=' or a leading '=' are skipped, and the log reports
        // the map's total size rather than the number of keys pushed.
        if (data == null) return;
        for (String line : data.split("[\r\n]+")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String k = line.substring(0, eq).trim();
            String v = line.substring(eq + 1);
            if (!k.isEmpty()) OVERRIDE.put(k, v);
        }
        XLog.i("settings pushed from module ui (" + OVERRIDE.size() + " keys)");
    }

    /**
     * An override wins even when it is an empty string; the default is used only when the file
     * also returns null.
     */
    public String rawString(String key, String def) {
        String o = OVERRIDE.get(key);
        if (o != null) return o;
        String v = prefs.getString(key, def);
        return v == null ? def : v;
    }

    public boolean rawBool(String key, boolean def) {
        String o = OVERRIDE.get(key);
        // An override is true only for "true" (in any case) or "1" after trimming. Any other text,
        // such as "yes", gives false, not def.
        if (o != null) return "true".equalsIgnoreCase(o.trim()) || "1".equals(o.trim());
        return prefs.getBoolean(key, def);
    }

    public int rawInt(String key, int def) {
        String o = OVERRIDE.get(key);
        // An unparsable override returns def without consulting the file. A file value stored
        // under a different type throws ClassCastException and also gives def.
        if (o != null) {
            try {
                return Integer.parseInt(o.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        try {
            return prefs.getInt(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public boolean enable() {
        return rawBool(KEY_ENABLE, true);
    }

    public String skipMode() {
        String m = rawString(KEY_SKIP_MODE, "auto");
        return m == null ? "auto" : m;
    }

    /**
     * Only the exact value "auto" enables automatic skipping, while anySkip is true for every
     * value except "off".
     */
    public boolean autoSkip() {
        return "auto".equals(skipMode());
    }

    public boolean anySkip() {
        return !"off".equals(skipMode());
    }

    public long minDurationMs() {
        // Negative stored values clamp to 0.
        return Math.max(0, rawInt(KEY_MIN_DURATION_MS, 0));
    }

    public boolean noticeEnabled() {
        return rawBool(KEY_NOTICE_ENABLED, true);
    }

    public int noticeDurationMs() {
        // The floor is 500 ms, so a stored 0 still shows the notice for half a second.
        return Math.max(500, rawInt(KEY_NOTICE_DURATION_MS, 3000));
    }

    public int advanceNoticeMs() {
        return Math.max(0, rawInt(KEY_ADVANCE_NOTICE_MS, 0));
    }

    public boolean fullNoticeStyle() {
        String s = rawString(KEY_NOTICE_STYLE, "full");
        // Every value other than exact "mini" selects the full style.
        return s == null || !"mini".equals(s);
    }

    public boolean soundEnabled() {
        return rawBool(KEY_SOUND_ENABLED, false);
    }

    public int soundVolume() {
        // Clamped to 0..100; e.g. a stored 150 gives 100.
        return Math.max(0, Math.min(100, rawInt(KEY_SOUND_VOLUME, 40)));
    }

    public boolean muteSegments() {
        return rawBool(KEY_MUTE_SEGMENTS, true);
    }

    public boolean fullVideoSegments() {
        return rawBool(KEY_FULL_VIDEO, true);
    }

    /** Whether full-video segments still offer a manual skip. */
    public boolean manualSkipOnFullVideo() {
        return rawBool(KEY_MANUAL_SKIP_ON_FULL, true);
    }

    public boolean trackView() {
        return rawBool(KEY_TRACK_VIEW, true);
    }

    /**
     * The overlay keys are plain string literals and have no KEY_ constants.
     */
    public boolean overlayEnabled() {
        return rawBool("overlay_enabled", true);
    }

    public int overlayHeightDp() {
        // Clamped to 1..24 dp.
        return Math.max(1, Math.min(24, rawInt("overlay_height_dp", 4)));
    }

    public int overlayBottomDp() {
        // Clamped to 0..600 dp.
        return Math.max(0, Math.min(600, rawInt("overlay_bottom_dp", 96)));
    }

    public String overlayMode() {
        String m = rawString("overlay_mode", "auto");
        // Any unknown value, including an empty one, becomes "auto".
        return ("page".equals(m) || "full".equals(m) || "bottom".equals(m)) ? m : "auto";
    }

    /** 按页面校准的偏移覆盖串（"pageKind:dp;..."）。 */
    public String overlayProfiles() {
        return rawString("overlay_profiles", "");
    }

    /**
     * 按页面类型解析偏移：页面有校准覆盖用覆盖；否则 bottom 模式为 0，其余回退全局 overlay_bottom_dp。
     */
    public int overlayBottomDp(String pageKind) {
        // Entries are split on ';' and the first whose exact name matches pageKind wins, with its
        // value clamped to 0..600. Names are not trimmed. With "video:120;live:x", "video" gives
        // 120 and "live" falls back to the global offset even in bottom mode. An unmatched kind
        // gives 0 in bottom mode and the global offset otherwise.
        if (pageKind != null && !pageKind.isEmpty()) {
            String profiles = overlayProfiles();
            if (!profiles.isEmpty()) {
                for (String part : profiles.split(";")) {
                    int colon = part.indexOf(':');
                    // colon > 0 requires a name and the second test requires a value, so "video:"
                    // and ":120" never match.
                    if (colon > 0 && colon != part.length() - 1
                            && pageKind.equals(part.substring(0, colon))) {
                        try {
                            return Math.max(0, Math.min(600,
                                    Integer.parseInt(part.substring(colon + 1).trim())));
                        } catch (NumberFormatException e) {
                            return overlayBottomDp();
                        }
                    }
                }
            }
        }
        return "bottom".equals(overlayMode()) ? 0 : overlayBottomDp();
    }

    // 叠加层不透明度（百分比，10-100，默认 85）。
    public int overlayOpacity() {
        // Clamped to 10..100 percent.
        return Math.max(10, Math.min(100, rawInt("overlay_opacity", 85)));
    }

    /** 模块端校准开关。 */
    public boolean overlayCalibrating() {
        return rawBool("overlay_calibrating", false);
    }

    /** 进度条上播放头的显隐。 */
    public boolean overlayPlayhead() {
        return rawBool("overlay_playhead", true);
    }

    public boolean verboseLog() {
        return rawBool(KEY_VERBOSE, false);
    }

    public String userId() {
        String u = rawString(KEY_USER_ID, "");
        // Trimmed, so a user id of only whitespace becomes "".
        return u == null ? "" : u.trim();
    }

    public String[] servers() {
        String raw = rawString(KEY_SERVERS, DEFAULT_SERVERS);
        if (raw == null || raw.trim().isEmpty()) raw = DEFAULT_SERVERS;
        // Entries may be separated by commas, semicolons or whitespace. Trailing slashes are
        // stripped and only http/https entries are kept. The LinkedHashSet keeps first-seen order
        // and merges two entries that differ only by a trailing slash.
        String[] parts = raw.split("[,;\\s]+");
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String p : parts) {
            String s = p.trim();
            if (s.isEmpty()) continue;
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            if (s.startsWith("http://") || s.startsWith("https://")) out.add(s);
        }
        // If nothing valid remains, the built-in list is used, so the result is never empty.
        if (out.isEmpty()) {
            for (String d : DEFAULT_SERVERS.split(",")) out.add(d);
        }
        return out.toArray(new String[0]);
    }

    public int optionFor(String category) {
        // A custom string replaces the defaults entirely, so a category missing from it is
        // reported as OPTION_DISABLED.
        String raw = rawString(KEY_CATEGORY_OPTIONS, DEFAULT_CATEGORY_OPTIONS);
        if (raw == null || raw.isEmpty()) raw = DEFAULT_CATEGORY_OPTIONS;
        // Pairs may be split by ';' or ','. The name is trimmed and compared exactly, and the
        // first match wins. The number is returned as parsed without checking that it is one of
        // the OPTION_* values.
        for (String part : raw.split("[;,]")) {
            int colon = part.indexOf(':');
            if (colon > 0 && part.substring(0, colon).trim().equals(category)) {
                try {
                    return Integer.parseInt(part.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return OPTION_DISABLED;
                }
            }
        }
        return OPTION_DISABLED;
    }

    public Set<String> whitelist() {
        // One entry per line, trimmed, with blank lines dropped and duplicates merged in
        // first-seen order.
        Set<String> set = new LinkedHashSet<>();
        String raw = rawString(KEY_WHITELIST, "");
        if (raw != null) {
            for (String line : raw.split("[\\r\\n]+")) {
                String t = line.trim();
                if (!t.isEmpty()) set.add(t);
            }
        }
        return set;
    }

    /** 已启用的固定时长跳规则：每条 [作者关键词, 秒数]。 */
    public List<String[]> uploaderRules() {
        // Each line is split on '|'. For example, "name|30|1" yields ["name","30"], while
        // "name|30|0" (disabled), "name|-5" and "name|abc" are dropped. The seconds are stored via
        // String.valueOf, so "030" becomes "30".
        List<String[]> out = new ArrayList<>();
        String raw = rawString(KEY_UPLOADER_RULES, "");
        if (raw == null) return out;
        for (String line : raw.split("[\\r\\n]+")) {
            String[] p = line.split("\\|");
            if (p.length < 2) continue;
            String name = p[0].trim();
            if (name.isEmpty()) continue;
            if (p.length >= 3 && "0".equals(p[2].trim())) continue; // 第三段 0=禁用
            try {
                int sec = Integer.parseInt(p[1].trim());
                if (sec > 0) out.add(new String[]{ name, String.valueOf(sec) });
            } catch (NumberFormatException ignore) {
                // 跳过损坏行
            }
        }
        return out;
    }

    /** 当前上传者命中固定时长规则时返回秒数，否则 0。 */
    public int uploaderSkipSeconds(String uploaderName) {
        // The rule list is rebuilt from the setting on each call. The first rule whose keyword is
        // a substring of the name wins. parseInt cannot fail here because uploaderRules stores
        // only normalized positive integers.
        if (uploaderName == null || uploaderName.isEmpty()) return 0;
        for (String[] r : uploaderRules()) {
            if (uploaderName.contains(r[0])) return Integer.parseInt(r[1]);
        }
        return 0;
    }

    /** 原始绑定文本，供设置 UI 读写回显。 */
    public String bindingsRaw() {
        String raw = rawString(KEY_BINDINGS, "");
        return raw == null ? "" : raw;
    }

    /** 给定 cid 的手动绑定 BV；无则 null。 */
    public String manualBvid(long cid) {
        // Lines take the form "cid=value". The first line whose numeric cid matches and whose
        // value starts with "BV" is returned. A matching line without that prefix is passed over,
        // so a later line for the same cid can still match. Lines with a non-numeric cid are
        // skipped.
        String raw = bindingsRaw();
        if (raw.isEmpty()) return null;
        for (String line : raw.split("[\r\n]+")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            try {
                long c = Long.parseLong(line.substring(0, eq).trim());
                if (c == cid) {
                    String bv = line.substring(eq + 1).trim();
                    if (bv.startsWith("BV")) return bv;
                }
            } catch (NumberFormatException ignore) {
                // 跳过非法行
            }
        }
        return null;
    }
}
