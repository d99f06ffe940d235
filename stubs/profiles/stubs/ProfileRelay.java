package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the relay at api.relay-host.example (AudioProfilesSync.RelayHttp), which can't be
 * had, for its profile door, as ProfileFetch uses it:
 * POST /profile/nonce {v: 1, install} answers {nonce, attest}, attest while the install has no key
 * on record; POST /profile/get {v, install, nonce, app, eph, device {maker, model, device, sdk},
 * chain?, sig} answers the audio-profiles document sealed for the request. A nonce serves once
 * (else {error: "expired"}). A chain (its first certificate signed by the next, the last
 * self-signed, the first carrying the nonce as its attestation challenge) puts the install's key
 * on record; sig must verify with that key (SHA256withECDSA) over ProfileFetch's lines, else
 * {error: "attest"} or {error: "signature"}. The answer is {v: 1, epk, iv, ct}: the document under
 * AES-256-GCM with the key HKDF-SHA256(salt nonce, ECDH(epk, eph), "RELIO-PROFILE-V1 response")
 * and AAD "install\nnonce". The document is the one {@link #doc} signs with the publisher key given
 * (which a test also gives the app as its signing certificate) for the body given.
 */
public final class ProfileRelay extends HttpsStandIn {
    public static final String HOST = "api.relay-host.example";
    /** The certificate hash that AudioProfilesFeed's signed frame names. */
    public static final String FRAME_CERT = "0e689200917d7d2bb09b9def7117435429ab474c9b58881de0b6f29bbd02604a";
    /** Android's key description extension, which holds the attestation challenge. */
    private static final String ATTESTATION = "1.3.6.1.4.1.11129.2.1.17";
    private static final Pattern INSTALL = Pattern.compile("[0-9a-f]{32}");
    private static final byte[] INFO = "RELIO-PROFILE-V1 response".getBytes(StandardCharsets.US_ASCII);
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    /** The document served. */
    public final String doc;
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, PublicKey> keys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ProfileRelay(PrivateKey publisher, long seq, JSONObject body) throws Exception {
        super(HOST);
        long now = System.currentTimeMillis();
        doc = doc(publisher, seq, now, now + 30L * 86_400_000L, body.toString());
        serve("/profile/nonce", ex -> handle(ex, false));
        serve("/profile/get", ex -> handle(ex, true));
    }

    /** A signed audio-profiles document: {v, seq, issued, expires, digest, signature, body}. */
    public static String doc(PrivateKey publisher, long seq, long issued, long expires, String body) throws Exception {
        byte[] raw = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(raw)) digest.append(String.format("%02x", b));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(publisher);
        s.update(String.join("\n", "RELIO-AUDIO-PROFILES-V1", Long.toString(seq), Long.toString(issued),
            Long.toString(expires), digest, FRAME_CERT).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("v", 1).put("seq", seq).put("issued", issued).put("expires", expires)
            .put("digest", digest.toString()).put("signature", B64.encodeToString(s.sign()))
            .put("body", B64.encodeToString(raw)).toString();
    }

    private void handle(HttpExchange ex, boolean get) throws Exception {
        byte[] raw = body(ex, 64 * 1024);
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, null, null); return; }
        JSONObject out;
        try {
            JSONObject in = new JSONObject(new String(raw == null ? new byte[0] : raw, StandardCharsets.UTF_8));
            String install = in.optString("install");
            if (in.optInt("v") != 1 || !INSTALL.matcher(install).matches()) throw new JSONException("bad request");
            synchronized (this) {
                out = get ? answer(in, install) : nonce(install);
            }
        } catch (JSONException | IllegalArgumentException e) {
            json(ex, 400, error("bad-request"));
            return;
        }
        json(ex, out.has("error") ? 403 : 200, out);
    }

    private JSONObject nonce(String install) throws JSONException {
        byte[] b = new byte[32];
        random.nextBytes(b);
        String nonce = B64.encodeToString(b);
        nonces.add(install + "/" + nonce);
        return new JSONObject().put("nonce", nonce).put("attest", !keys.containsKey(install));
    }

    private JSONObject answer(JSONObject in, String install) throws Exception {
        String nonce = in.getString("nonce");
        if (!nonces.remove(install + "/" + nonce)) return error("expired");
        byte[] challenge = Base64.getUrlDecoder().decode(nonce);
        JSONArray chain = in.optJSONArray("chain");
        if (chain != null) {
            PublicKey key = attested(chain, challenge);
            if (key == null) return error("attest");
            keys.put(install, key);
        }
        PublicKey key = keys.get(install);
        if (key == null) return error("attest");
        JSONObject device = in.getJSONObject("device");
        String eph = in.getString("eph");
        String lines = String.join("\n", "RELIO-PROFILE-V1", install, nonce, device.getString("maker"),
            device.getString("model"), device.getString("device"), Integer.toString(device.getInt("sdk")),
            Long.toString(in.getLong("app")), eph);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(lines.getBytes(StandardCharsets.UTF_8));
        if (!s.verify(Base64.getUrlDecoder().decode(in.getString("sig")))) return error("signature");
        return seal(doc, Base64.getUrlDecoder().decode(eph), challenge, install + "\n" + nonce);
    }

    /** The key of a well-formed chain whose first certificate holds the challenge, else null. */
    private static PublicKey attested(JSONArray chain, byte[] challenge) {
        try {
            if (chain.length() < 2) return null;
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            X509Certificate[] certs = new X509Certificate[chain.length()];
            for (int i = 0; i < certs.length; i++) {
                certs[i] = (X509Certificate) f.generateCertificate(
                    new ByteArrayInputStream(Base64.getUrlDecoder().decode(chain.getString(i))));
            }
            for (int i = 0; i < certs.length; i++) certs[i].verify(certs[Math.min(i + 1, certs.length - 1)].getPublicKey());
            byte[] ext = certs[0].getExtensionValue(ATTESTATION);
            if (ext == null) return null;
            ASN1Sequence description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            byte[] held = ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets();
            return Arrays.equals(held, challenge) ? certs[0].getPublicKey() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject seal(String text, byte[] eph, byte[] salt, String aad) throws Exception {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec p256 = ap.getParameterSpec(ECParameterSpec.class);
        if (eph.length != 65 || eph[0] != 4) throw new JSONException("bad eph");
        PublicKey theirs = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
            new BigInteger(1, Arrays.copyOfRange(eph, 1, 33)), new BigInteger(1, Arrays.copyOfRange(eph, 33, 65))), p256));
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair mine = g.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(mine.getPrivate());
        ka.doPhase(theirs, true);
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hkdf(salt, ka.generateSecret()), "AES"), new GCMParameterSpec(128, iv));
        gcm.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] ct = gcm.doFinal(text.getBytes(StandardCharsets.UTF_8));
        ECPoint w = ((ECPublicKey) mine.getPublic()).getW();
        byte[] epk = new byte[65];
        epk[0] = 4;
        System.arraycopy(fixed(w.getAffineX()), 0, epk, 1, 32);
        System.arraycopy(fixed(w.getAffineY()), 0, epk, 33, 32);
        return new JSONObject().put("v", 1).put("epk", B64.encodeToString(epk)).put("iv", B64.encodeToString(iv))
            .put("ct", B64.encodeToString(ct));
    }

    /** HKDF-SHA256 (RFC 5869) for 32 bytes: one expand block. */
    private static byte[] hkdf(byte[] salt, byte[] ikm) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(INFO);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("error", code);
    }
}
