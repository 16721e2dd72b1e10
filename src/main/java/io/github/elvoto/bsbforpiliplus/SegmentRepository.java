/*
 * Looks up segments for a bvid by asking each configured server in order. Each server is tried
 * first with the hash-prefix endpoint and then with the direct lookup, and the first non-empty
 * result is cached and returned. fetch never reads the cache; cached() serves entries younger than
 * ten minutes, and invalidate() drops them. All cache access holds the class monitor, and parse
 * filters out categories that Prefs marks disabled.
 */
package io.github.elvoto.bsbforpiliplus;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches segments from the configured BSB servers (SponsorBlock-style REST API)
 * into {@link Segment} objects and caches them for ten minutes.
 * Blocking — always call off the main thread.
 */
public final class SegmentRepository {

    /**
     * Ten minutes, i.e. 600,000 ms.
     */
    private static final long CACHE_TTL_MS = 10L * 60L * 1000L;
    /**
     * A plain HashMap, guarded by the class monitor in cached, cache and invalidate. Stale entries
     * stay in the map until they are overwritten or invalidated.
     */
    private static final Map<String, Entry> CACHE = new HashMap<>();

    private SegmentRepository() {
    }

    /** Cached segments for a bvid, or null if absent / stale. */
    public static synchronized List<Segment> cached(String bvid) {
        Entry e = CACHE.get(bvid);
        // A stale entry is reported as null, the same as a missing one, so the caller fetches
        // again.
        return (e != null && e.fresh()) ? e.segments : null;
    }

    /** Evict one bvid from the cache. */
    public static void invalidate(String bvid) {
        synchronized (SegmentRepository.class) {
            CACHE.remove(bvid);
        }
    }

    private static final class Entry {
        /**
         * Set when cache() builds the entry, so freshness counts from storage time.
         */
        final long fetchedAt = SystemClock.elapsedRealtime();
        final List<Segment> segments;

        Entry(List<Segment> segments) {
            this.segments = segments;
        }

        boolean fresh() {
            return SystemClock.elapsedRealtime() - fetchedAt < CACHE_TTL_MS;
        }
    }

    private static synchronized void cache(String bvid, List<Segment> segments) {
        CACHE.put(bvid, new Entry(segments));
    }

    public static List<Segment> fetch(String bvid, long preferredCid) {
        String[] servers = Prefs.get().servers();
        // Only the first four hex characters of the SHA-256 hash, i.e. 16 bits, leave the device.
        String hash = Http.sha256Hex(bvid);
        String prefix = hash.substring(0, 4);
        boolean failed = false;
        for (String base : servers) {
            try {
                // Prefer the hash-prefix privacy endpoint and filter to the playing video locally.
                List<Segment> segs = fetchByHash(base, prefix, bvid);
                // null means a non-OK response and an empty list means nothing matched, and both
                // fall through to the direct lookup on the same server.
                if (segs != null && !segs.isEmpty()) {
                    cache(bvid, segs);
                    return segs;
                }
                // Fall back to the direct lookup (returns null on a non-OK response).
                List<Segment> direct = fetchLegacy(base, bvid, preferredCid);
                if (direct != null && !direct.isEmpty()) {
                    cache(bvid, direct);
                    return direct;
                }
            } catch (Throwable t) {
                // A network or JSON error on one server marks the lookup as failed and moves on to
                // the next server.
                failed = true;
                XLog.w("segment fetch failed on " + base + ": " + t);
            }
        }
        // An empty answer is cached only when every server answered; a failed one is asked again.
        if (!failed) cache(bvid, Collections.emptyList());
        return Collections.emptyList();
    }

    private static List<Segment> fetchByHash(String base, String prefix, String bvid) throws Exception {
        // The response is an array of per-video objects that share the prefix. Objects for a
        // different videoID (compared case-insensitively) are skipped, while objects without a
        // videoID are kept.
        String url = base + "/api/skipSegments/" + prefix;
        Http.Response resp = Http.get(url, null);
        if (!resp.ok()) {
            return null;
        }
        JSONArray arr = new JSONArray(resp.body);
        List<Segment> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            JSONArray segs = item.optJSONArray("segments");
            if (segs == null) continue;
            String video = item.optString("videoID", "");
            if (!video.isEmpty() && !video.equalsIgnoreCase(bvid)) {
                continue;
            }
            collect(segs, out);
        }
        sort(out);
        return out;
    }

    private static List<Segment> fetchLegacy(String base, String bvid, long cid) throws Exception {
        String url = base + "/api/skipSegments?videoID=" + bvid;
        // The cid is sent only when it is positive.
        if (cid > 0) {
            url += "&cid=" + cid;
        }
        Http.Response resp = Http.get(url, null);
        if (!resp.ok()) {
            return null;
        }
        JSONArray arr = new JSONArray(resp.body);
        List<Segment> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            Segment s = parse(item);
            if (s != null) out.add(s);
        }
        sort(out);
        return out;
    }

    private static void collect(JSONArray segs, List<Segment> out) {
        for (int i = 0; i < segs.length(); i++) {
            JSONObject item = segs.optJSONObject(i);
            if (item == null) continue;
            Segment s = parse(item);
            if (s != null) out.add(s);
        }
    }

    private static Segment parse(JSONObject item) {
        // The category option is looked up for each segment. Start and end seconds become rounded
        // milliseconds, e.g. [12.3456, 45] gives 12346 and 45000. A missing end becomes 0, and
        // Segment.isSkippable then rejects the segment.
        String category = item.optString("category", "sponsor");
        int option = Prefs.get().optionFor(category);
        if (option == Prefs.OPTION_DISABLED) {
            return null; // category disabled: ignore entirely
        }
        JSONArray pair = item.optJSONArray("segment");
        if (pair == null || pair.length() < 2) {
            return null;
        }
        double start = pair.optDouble(0, 0);
        double end = pair.optDouble(1, 0);
        return new Segment(
                item.optString("UUID", ""),
                category,
                item.optString("actionType", "skip"),
                Math.round(start * 1000.0),
                Math.round(end * 1000.0),
                Math.round(item.optDouble("videoDuration", 0) * 1000.0),
                item.optInt("votes", 0));
    }

    private static void sort(List<Segment> out) {
        // Collections.sort is stable, so segments with equal starts keep the order the server
        // sent.
        Collections.sort(out, new Comparator<Segment>() {
            @Override
            public int compare(Segment a, Segment b) {
                return Long.compare(a.startMs, b.startMs);
            }
        });
    }
}
