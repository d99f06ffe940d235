package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the push relay at push.example, which can't be had (the real one hands sealed
 * notices on to the central's push service by room). It takes what RelioPush.post sends:
 * POST https://push.example/relio/event with "Authorization: Bearer <proof>" and the JSON body
 * {room, id, kind, payload}. It listens on port 443 (the URL names none) at the address that the
 * test JVM's hosts file (src/test/resources/hosts) gives push.example. It answers as
 * RelioPushRules.outcome reads a relay: 202 taken; 400 unreadable; 401 no proof, or not the proof
 * that first used the room; 409 an id already taken in the room; 413 too large. What it took is
 * kept in {@link #events}. Its certificate is made at start (HttpsStandIn); a client trusts it
 * through {@link #trust()}.
 */
public final class PushRelay extends HttpsStandIn {
    public static final String HOST = "push.example";
    public static final int BODY_MAX = 8192;
    public static final int PAYLOAD_MAX = 4096;
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,100}");
    private static final Set<String> KINDS = Set.of("sms", "call", "low_battery");

    /** One event taken: the proof it came with and its body. */
    public static final class Event {
        public final String proof;
        public final String contentType;
        public final JSONObject body;

        Event(String proof, String contentType, JSONObject body) {
            this.proof = proof;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** What was taken, oldest first. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> proofs = new HashMap<>();
    private final Set<String> seen = new HashSet<>();
    public PushRelay() throws Exception {
        super(HOST);
        serve("/relio/event", this::answer);
    }

    private void answer(HttpExchange ex) throws IOException {
        byte[] body = body(ex, BODY_MAX);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int code = !"POST".equals(ex.getRequestMethod()) ? 405
            : body == null ? 413 : take(auth, ex.getRequestHeaders().getFirst("Content-Type"), body);
        send(ex, code, null, null);
    }

    private synchronized int take(String auth, String contentType, byte[] body) {
        String proof = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!HEX.matcher(proof).matches()) return 401;
        JSONObject o;
        try {
            o = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return 400;
        }
        String room = o.optString("room"), id = o.optString("id"), payload = o.optString("payload");
        if (!HEX.matcher(room).matches() || !ID.matcher(id).matches() || !KINDS.contains(o.optString("kind"))
            || payload.isEmpty()) return 400;
        if (payload.length() > PAYLOAD_MAX) return 413;
        if (!proofs.computeIfAbsent(room, r -> proof).equals(proof)) return 401;
        if (!seen.add(room + "/" + id)) return 409;
        events.add(new Event(proof, contentType, o));
        return 202;
    }
}
