package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the support chat relay at relay.example (BuildConfig.RELIO_SUPPORT_RELAY), which
 * can't be had. It carries one conversation a room between the phone and the support desk. The
 * phone's side is what SupportRelay sends, each with "Authorization: Bearer <proof>":
 * POST /relio/support/message {room, id, body} adds the customer's message and answers {id} (the
 * same id again with the same body is the same message; with another body, 409), and
 * POST /relio/support/inbox {room, before?} answers the newest page of at most 50 messages below
 * before, oldest first: {messages: [{seq, author, created, body}], more}. The first proof that
 * uses a room owns it; another gets 401. The desk's side is {@link #messages} and {@link #answer}.
 */
public final class SupportChatRelay extends HttpsStandIn {
    public static final String HOST = "relay.example";
    public static final int PAGE = 50;
    public static final int BODY_MAX = 4096;
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9-]{1,100}");

    /** One message of a room. */
    public static final class Message {
        public final long seq;
        public final String author;
        public final long created;
        public final String body;
        final String id;

        Message(long seq, String author, String body, String id) {
            this.seq = seq;
            this.author = author;
            this.created = System.currentTimeMillis() / 1000;
            this.body = body;
            this.id = id;
        }
    }

    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, List<Message>> rooms = new HashMap<>();

    public SupportChatRelay() throws Exception {
        super(HOST);
        serve("/relio/support/message", ex -> handle(ex, true));
        serve("/relio/support/inbox", ex -> handle(ex, false));
    }

    /** The desk reads a room's conversation, oldest first. */
    public synchronized List<Message> messages(String room) {
        return new ArrayList<>(rooms.getOrDefault(room, List.of()));
    }

    /** The desk answers in a room. */
    public synchronized void answer(String room, String body) {
        List<Message> list = rooms.computeIfAbsent(room, r -> new ArrayList<>());
        list.add(new Message(list.size() + 1, "support", body, null));
    }

    private void handle(HttpExchange ex, boolean write) throws Exception {
        byte[] raw = body(ex, 8192);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, null, null); return; }
        if (raw == null) { send(ex, 413, null, null); return; }
        JSONObject in;
        try {
            in = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 400, null, null);
            return;
        }
        String proof = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String room = in.optString("room");
        if (!HEX.matcher(room).matches()) { send(ex, 400, null, null); return; }
        Object out;
        synchronized (this) {
            if (!HEX.matcher(proof).matches() || !owners.computeIfAbsent(room, r -> proof).equals(proof)) {
                send(ex, 401, null, null);
                return;
            }
            out = write ? take(room, in.optString("id"), in.optString("body")) : page(room, in.optLong("before", Long.MAX_VALUE));
        }
        if (out instanceof Integer) send(ex, (Integer) out, null, null);
        else json(ex, 200, out);
    }

    private Object take(String room, String id, String body) throws JSONException {
        if (!ID.matcher(id).matches() || body.isEmpty()) return 400;
        if (body.getBytes(StandardCharsets.UTF_8).length > BODY_MAX) return 413;
        List<Message> list = rooms.computeIfAbsent(room, r -> new ArrayList<>());
        for (Message m : list) {
            if (id.equals(m.id)) return m.body.equals(body) ? new JSONObject().put("id", id) : 409;
        }
        list.add(new Message(list.size() + 1, "customer", body, id));
        return new JSONObject().put("id", id);
    }

    private JSONObject page(String room, long before) throws JSONException {
        List<Message> below = new ArrayList<>();
        for (Message m : rooms.getOrDefault(room, List.of())) if (m.seq < before) below.add(m);
        int from = Math.max(0, below.size() - PAGE);
        JSONArray rows = new JSONArray();
        for (Message m : below.subList(from, below.size())) {
            rows.put(new JSONObject().put("seq", m.seq).put("author", m.author).put("created", m.created).put("body", m.body));
        }
        return new JSONObject().put("messages", rows).put("more", from > 0);
    }
}
