package io.github.elvoto.bsbforpiliplus;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Follows the player's MediaSession (handed in by MainHook), resolves cid to bvid, fetches the
 * segments and skips, mutes or offers a skip by the rules in {@link Prefs}; reports to the app.
 */
public final class SkipEngine {
    /** Lookup of cid -> bvid: the URL gets the cid appended; answer {"code":0,"data":{"bvid":..}}. */
    public static final String KEY_LOOKUP_URL = "lookup_url";
    public static final String DEFAULT_LOOKUP_URL = "https://api.bilibili.com/x/player/pagelist?cid=";

    public static volatile Context APP_CONTEXT;
    private static final SkipEngine INSTANCE = new SkipEngine();

    private MediaController controller;
    private long cid;
    private String bvid = "";
    private String title = "";
    private String artist = "";
    private long durationMs;
    private long positionMs;
    private volatile List<Segment> segments = Collections.emptyList();
    private final Set<String> handled = new HashSet<>();
    private final Set<String> announced = new HashSet<>();
    private Segment pending;
    private boolean muted;
    private boolean uploaderRuleDone;

    public static Context currentContext() {
        return APP_CONTEXT;
    }

    public static SkipEngine get() {
        return INSTANCE;
    }

    public List<Segment> overlaySegments() {
        return segments;
    }

    public long overlayDurationMs() {
        return durationMs;
    }

    public long overlayPositionMs() {
        return positionMs;
    }

    /** MediaSession.setMetadata: a new cid starts a new video. */
    public synchronized void onMetadata(MediaSession session, MediaMetadata md) {
        if (md == null) return;
        controller = session.getController();
        String id = md.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        long newCid = 0;
        try {
            newCid = Long.parseLong(id == null ? "" : id.replaceAll("\\D", ""));
        } catch (NumberFormatException ignored) {
        }
        title = String.valueOf(md.getString(MediaMetadata.METADATA_KEY_TITLE));
        artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST) == null ? "" : md.getString(MediaMetadata.METADATA_KEY_ARTIST);
        durationMs = md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        if (newCid == cid) return;
        cid = newCid;
        bvid = "";
        segments = Collections.emptyList();
        handled.clear();
        announced.clear();
        pending = null;
        uploaderRuleDone = false;
        Prefs prefs = Prefs.get();
        prefs.reload();
        if (!prefs.enable() || cid <= 0) return;
        final long forCid = cid;
        new Thread(() -> load(forCid), "bsb-load").start();
    }

    private void load(long forCid) {
        Prefs prefs = Prefs.get();
        String bv = prefs.manualBvid(forCid);
        if (bv == null) {
            try {
                Http.Response r = Http.get(prefs.rawString(KEY_LOOKUP_URL, DEFAULT_LOOKUP_URL) + forCid, null);
                if (r.ok()) bv = new JSONObject(r.body).getJSONObject("data").optString("bvid", null);
            } catch (Throwable t) {
                XLog.w("cid " + forCid + " -> bvid failed: " + t);
            }
        }
        if (bv == null || bv.isEmpty()) return;
        List<Segment> segs = SegmentRepository.cached(bv);
        if (segs == null) segs = SegmentRepository.fetch(bv, forCid);
        synchronized (this) {
            if (forCid != cid) return;
            bvid = bv;
            segments = segs == null ? Collections.<Segment>emptyList() : segs;
            if (prefs.verboseLog()) XLog.i("resolve cid " + forCid + " -> " + bv + ", " + segments.size() + " segment(s)");
        }
        report();
    }

    /** MediaSession.setPlaybackState: the position drives skips and mutes. */
    public synchronized void onPlaybackState(MediaSession session, PlaybackState state) {
        if (state == null) return;
        controller = session.getController();
        positionMs = state.getPosition();
        check();
    }

    private void check() {
        Prefs prefs = Prefs.get();
        if (!prefs.enable() || prefs.whitelist().contains(artist)) return;
        int ruleSec = prefs.uploaderSkipSeconds(artist);
        if (!uploaderRuleDone && ruleSec > 0 && positionMs < ruleSec * 1000L) {
            uploaderRuleDone = true;
            seekTo(ruleSec * 1000L);
            return;
        }
        boolean inMute = false;
        for (Segment s : segments) {
            int option = prefs.optionFor(s.category);
            if (option == Prefs.OPTION_DISABLED) continue;
            if (s.isPoi() || s.isFullVideo()) {
                // Both are told once, when the video starts playing.
                if (!handled.add(key(s))) continue;
                if (s.isPoi()) act(s, option);
                else if (prefs.fullVideoSegments()) {
                    if (prefs.manualSkipOnFullVideo()) pending = s;
                    notice("整个视频都是" + s.label() + (pending == s ? "，按「立即跳过」跳过" : ""));
                }
                continue;
            }
            if (s.durationMs() < prefs.minDurationMs()) continue;
            if (positionMs < s.startMs && positionMs >= s.startMs - prefs.advanceNoticeMs() && announced.add(key(s))) {
                notice("即将进入" + name(s));
            }
            if (positionMs < s.startMs || positionMs >= s.endMs) continue;
            if (s.isMute()) {
                if (prefs.muteSegments()) inMute = true;
                continue;
            }
            if (s.isSkippable(prefs.muteSegments()) && !handled.contains(key(s))) act(s, option);
        }
        if (inMute != muted) {
            muted = inMute;
            setMute(inMute);
            if (inMute) stats("mute", 0);
        }
    }

    /** Auto skip, a prompt that only tells, or an offer that SKIP_NOW takes. */
    private void act(Segment s, int option) {
        Prefs prefs = Prefs.get();
        if (prefs.autoSkip() && option == Prefs.OPTION_AUTO) {
            handled.add(key(s));
            skip(s);
        } else if (option == Prefs.OPTION_PROMPT) {
            handled.add(key(s));
            notice("提示：" + name(s));
        } else if (prefs.anySkip() && pending != s) {
            pending = s;
            notice("按「立即跳过」" + verb(s) + name(s));
        }
    }

    /** The category, with its span (a highlight: its time; a full video: none) in the full notice style. */
    private static String name(Segment s) {
        if (s.isPoi()) return s.label() + " " + s.startMs / 1000 + " 秒";
        if (!Prefs.get().fullNoticeStyle() || s.isFullVideo()) return s.label();
        return s.label() + " " + s.startMs / 1000 + "–" + s.endMs / 1000 + " 秒";
    }

    private static String verb(Segment s) {
        return s.isPoi() ? "跳到" : "跳过";
    }

    private static String key(Segment s) {
        return s.uuid + "@" + s.startMs;
    }

    /** A full-video segment has no span of its own: skipping it goes to the video's end. */
    private void skip(Segment s) {
        long end = s.isFullVideo() ? durationMs : s.endMs;
        long saved = end - positionMs;
        seekTo(end);
        stats("skip", saved);
        notice("已" + verb(s) + name(s));
        Context ctx = APP_CONTEXT;
        if (ctx != null && Prefs.get().soundEnabled()) {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            am.playSoundEffect(AudioManager.FX_KEY_CLICK, Prefs.get().soundVolume() / 100f);
        }
        if (Prefs.get().trackView()) viewed(s.uuid);
    }

    /** Counts a view of the skipped segment on the first server; a failure is only logged. */
    private static void viewed(String uuid) {
        String url = Prefs.get().servers()[0] + "/api/viewedVideoSponsorTime?UUID=" + uuid;
        new Thread(() -> {
            try {
                Http.Response r = Http.post(url);
                if (!r.ok()) XLog.w("viewed " + uuid + " -> " + r.code);
            } catch (Throwable t) {
                XLog.w("viewed " + uuid + " failed: " + t);
            }
        }, "bsb-viewed").start();
    }

    /** SKIP_NOW: skip the segment on offer. */
    public synchronized void skipNow() {
        if (pending == null) return;
        handled.add(key(pending));
        skip(pending);
        pending = null;
    }

    /** SKIP_TO: seek to the given position. */
    public synchronized void skipTo(long ms) {
        seekTo(ms);
    }

    private void seekTo(long ms) {
        positionMs = ms;
        if (controller != null) controller.getTransportControls().seekTo(ms);
    }

    private void setMute(boolean on) {
        Context ctx = APP_CONTEXT;
        if (ctx == null) return;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, on ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    private void notice(String text) {
        Context ctx = APP_CONTEXT;
        if (ctx == null || !Prefs.get().noticeEnabled()) return;
        Toast.makeText(ctx, text, Prefs.get().noticeDurationMs() > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private void stats(String kind, long savedMs) {
        send(new Intent(Prefs.MODULE_PKG + ".STATS").putExtra("kind", kind).putExtra("savedMs", savedMs));
    }

    /** CURRENT: the video and its segments, for the app's Skip tab. */
    public synchronized void report() {
        JSONArray arr = new JSONArray();
        try {
            for (Segment s : segments) {
                arr.put(new JSONObject().put("category", s.category).put("actionType", s.actionType)
                        .put("startMs", s.startMs).put("endMs", s.endMs).put("uuid", s.uuid).put("votes", s.votes));
            }
        } catch (Exception ignored) {
        }
        send(new Intent(Prefs.MODULE_PKG + ".CURRENT").putExtra("cid", cid).putExtra("bvid", bvid)
                .putExtra("title", title).putExtra("artist", artist).putExtra("durationMs", durationMs)
                .putExtra("positionMs", positionMs).putExtra("segments", arr.toString()));
    }

    static void send(Intent intent) {
        Context ctx = APP_CONTEXT;
        if (ctx == null) return;
        try {
            ctx.sendBroadcast(intent.setPackage(Prefs.MODULE_PKG));
        } catch (Throwable t) {
            XLog.w("broadcast " + intent.getAction() + " failed: " + t);
        }
    }
}
