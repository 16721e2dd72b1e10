/*
 * Stand-in for the segment servers and the cid -> bvid lookup, which no run may call: a small
 * local HTTP server that answers from a data file it is given (a JSON array of
 * {"videoID", "cid", "segments": [...]}). It computes the answers for real:
 *   GET /api/skipSegments/<hex prefix>    the videos whose sha256(videoID) starts with the prefix
 *   GET /api/skipSegments?videoID=<bvid>  that video's segments
 *   GET /lookup?cid=<cid>                 {"code":0,"data":{"bvid":..}}
 *   POST /api/viewedVideoSponsorTime?UUID=<uuid>  records the view in {@link #viewed}
 * Anything not found answers 404.
 */
package io.github.elvoto.bsbforpiliplus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.elvoto.bsbforpiliplus.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SegmentServer {
    private final JSONArray videos;
    private final HttpServer server;
    /** The segment UUIDs reported as viewed, in order. */
    public final List<String> viewed = new CopyOnWriteArrayList<>();

    /** Serves the videos of [dataFile] on 127.0.0.1:[port] (0 picks a free port). */
    public SegmentServer(String dataFile, int port) throws Exception {
        videos = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the server list; the lookup URL is this plus "/lookup?cid=". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        try {
            answer = answer(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = (answer == null ? "Not Found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a request, or null when nothing is found. */
    private Object answer(String path, String query) throws JSONException {
        if (path.equals("/api/viewedVideoSponsorTime")) {
            viewed.add(param(query, "UUID"));
            return "";
        }
        JSONArray byHash = new JSONArray();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            String id = v.getString("videoID");
            if (path.startsWith("/api/skipSegments/")) {
                String hash = Http.sha256Hex(id);
                if (hash.startsWith(path.substring("/api/skipSegments/".length()).toLowerCase())) {
                    byHash.put(new JSONObject().put("videoID", id).put("hash", hash).put("segments", v.getJSONArray("segments")));
                }
            } else if (path.equals("/api/skipSegments") && id.equals(param(query, "videoID"))) {
                JSONArray segments = v.getJSONArray("segments");
                return segments.length() == 0 ? null : segments;
            } else if (path.equals("/lookup") && String.valueOf(v.optLong("cid")).equals(param(query, "cid"))) {
                return new JSONObject().put("code", 0).put("data", new JSONObject().put("bvid", id));
            }
        }
        return byHash.length() == 0 ? null : byHash;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
