package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the report collector at reports.example, which can't be had. It takes the
 * call-sound reports (RelioCallReports.ENDPOINT: POST JSON to /relio/report) and the diagnostic
 * bundles (RelioDiagBundles.ENDPOINT: POST gzip JSON to /relio/diag) over HTTPS on
 * 127.0.0.1:443, where the test JVM's hosts file (src/test/resources/hosts) points
 * reports.example; the URLs name no port, so 443 it is. It answers as CallReportQueue and
 * DiagQueue read a collector: 202 (reports) or 200 (bundles) taken; 400 unreadable, 409 already
 * taken, 413 too large, 422 not a report; 429 with Retry-After (seconds) past its rate per
 * installation. What it took is kept in {@link #reports} and {@link #bundles}. Its certificate
 * is made at start (HttpsStandIn); a client trusts it through {@link #trust()}.
 */
public final class ReportCollector extends HttpsStandIn {
    public static final String HOST = "reports.example";
    public static final int REPORT_MAX = 4096;
    public static final int BUNDLE_MAX = 393_216;
    private static final int RAW_MAX = 4 * 1024 * 1024;
    private static final long MINUTE_MS = 60_000L;
    private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");

    /** What was taken, oldest first. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> bundles = Collections.synchronizedList(new ArrayList<>());

    /** Uploads taken per installation within a minute before a 429. */
    public volatile int perMinute = 60;
    /** Text lines a bundle may carry before a 413. */
    public volatile int maxTextLines = Integer.MAX_VALUE;

    private final Map<String, Deque<Long>> taken = new HashMap<>();
    private final Set<String> seen = new HashSet<>();
    public ReportCollector() throws Exception {
        super(HOST);
        serve("/relio/report", ex -> answer(ex, false));
        serve("/relio/diag", ex -> answer(ex, true));
    }

    private void answer(HttpExchange ex, boolean bundle) throws IOException {
        long[] wait = {0};
        byte[] body = body(ex, bundle ? BUNDLE_MAX : REPORT_MAX);
        int code = !"POST".equals(ex.getRequestMethod()) ? 405 : body == null ? 413 : take(body, bundle, wait);
        if (code == 429) ex.getResponseHeaders().set("Retry-After", Long.toString(wait[0]));
        send(ex, code, null, null);
    }

    private synchronized int take(byte[] body, boolean bundle, long[] wait) {
        byte[] raw = bundle ? gunzip(body) : body;
        if (raw == null) return 400;
        JSONObject o;
        try {
            o = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return 400;
        }
        String install = o.optString("install");
        if (o.optInt("v") != 1 || !ID.matcher(install).matches()) return 422;
        String key;
        if (bundle) {
            String c = o.optString("case");
            if (!"diag".equals(o.optString("kind")) || o.optString("part").isEmpty() || !ID.matcher(c).matches()) return 422;
            if (textLines(o.optJSONObject("text")) > maxTextLines) return 413;
            key = "diag:" + c + ":" + o.optString("part");
        } else {
            if (!ID.matcher(o.optString("id")).matches()) return 422;
            key = "report:" + o.optString("id");
        }
        if (seen.contains(key)) return 409;
        long now = System.currentTimeMillis();
        Deque<Long> times = taken.computeIfAbsent(install, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= MINUTE_MS) times.pollFirst();
        if (times.size() >= perMinute) {
            wait[0] = Math.max(1, (times.peekFirst() + MINUTE_MS - now + 999) / 1000);
            return 429;
        }
        times.addLast(now);
        seen.add(key);
        (bundle ? bundles : reports).add(o);
        return bundle ? 200 : 202;
    }

    private static byte[] gunzip(byte[] gz) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            byte[] raw = in.readNBytes(RAW_MAX + 1);
            return raw.length > RAW_MAX ? null : raw;
        } catch (IOException e) {
            return null;
        }
    }

    /** Lines of every text channel, the logcat segments' included. */
    private static int textLines(JSONObject text) {
        if (text == null) return 0;
        int n = 0;
        for (Iterator<String> keys = text.keys(); keys.hasNext(); ) {
            JSONArray a = text.optJSONArray(keys.next());
            if (a == null) continue;
            for (int i = 0; i < a.length(); i++) {
                JSONObject segment = a.optJSONObject(i);
                JSONArray lines = segment == null ? null : segment.optJSONArray("lines");
                n += lines == null ? 1 : lines.length();
            }
        }
        return n;
    }
}
