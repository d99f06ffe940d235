package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
 * kept in {@link #events}. Its certificate is made at start; a client trusts it through
 * {@link #trust()}.
 */
public final class PushRelay implements AutoCloseable {
    public static final String HOST = "push.example";
    public static final int BODY_MAX = 8192;
    public static final int PAYLOAD_MAX = 4096;
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,100}");
    private static final Set<String> KINDS = Set.of("sms", "call", "low_battery");
    private static final char[] PASS = "relay".toCharArray();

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
    private final HttpsServer server;
    private final SSLContext trust;

    public PushRelay() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair keys = gen.generateKeyPair();
        X509Certificate cert = certificate(keys);
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("relay", keys.getPrivate(), PASS, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(own, PASS);
        SSLContext served = SSLContext.getInstance("TLS");
        served.init(kmf.getKeyManagers(), null, null);
        KeyStore anchors = KeyStore.getInstance("PKCS12");
        anchors.load(null, null);
        anchors.setCertificateEntry("relay", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(anchors);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(served));
        server.createContext("/relio/event", this::answer);
        server.start();
    }

    /** A client context that trusts this relay's certificate. */
    public SSLContext trust() {
        return trust;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static X509Certificate certificate(KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=" + HOST);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
            new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, keys.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)));
        return new JcaX509CertificateConverter()
            .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    private void answer(HttpExchange ex) throws IOException {
        int code;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readNBytes(BODY_MAX + 1);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            code = "POST".equals(ex.getRequestMethod())
                ? take(auth, ex.getRequestHeaders().getFirst("Content-Type"), body) : 405;
        }
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    private synchronized int take(String auth, String contentType, byte[] body) {
        if (body.length > BODY_MAX) return 413;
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
