/*
 * Signs license requests with a per-install P-256 key kept in the Android Keystore and mirrors
 * verified answers into an offline store. request serializes calls on a static lock and delegates
 * to perform. perform validates the action and body, derives the device identity, posts a
 * challenge request, signs the returned challenge over the action and body hash, and posts the
 * real body with that proof. post and read run each HTTPS exchange and map server errors to
 * Failure reasons. status and restore answers go to the offline store, some failure reasons
 * discard its record, and cachedSummary and pairedSummary read that store without network access.
 */
package com.ralvotec.relio;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class RelioLicenseClient {
    /**
     * Checked exception carrying a short reason code; perform uses it to decide whether to discard
     * the offline record.
     */
    static final class Failure extends Exception { final String reason; Failure(String reason) { this.reason = reason; } }
    private static final String KEY_ALIAS = "relio.license.install.v1";
    private static final Set<String> OPERATIONS = Set.of("status", "checkout", "order", "recovery-code", "restore", "checkout-link");
    /**
     * Static so requests from every instance share one lock, keeping each challenge and its signed
     * follow-up from interleaving with another request's pair.
     */
    private static final Object REQUEST_ORDER = new Object();
    private final Context context;
    private final URI origin;
    private final OfflineLicenseStore offline;

    RelioLicenseClient(Context context) {
        this.context = context.getApplicationContext();
        this.origin = approvedOrigin("");
        // The offline store is built only when an origin was approved; every path that uses it
        // checks configured first.
        this.offline = origin == null ? null : new OfflineLicenseStore(new OfflineLicenseStore.Sqlite(this.context), origin.toASCIIString(), "", new OfflineLicenseStore.DeviceClock(this.context));
    }

    /**
     * Accepts only a bare https origin: a host is required, user info, query and fragment are
     * refused, the port must be absent or 443, and the path must be empty or one slash. Port 8443
     * or path /api yields null, as do null, empty and unparsable input.
     */
    static URI approvedOrigin(String raw) {
        try {
            URI value = raw == null || raw.isEmpty() ? null : URI.create(raw);
            if (value == null || !"https".equals(value.getScheme()) || value.getHost() == null || value.getUserInfo() != null || value.getFragment() != null || value.getRawQuery() != null || (value.getPort() != -1 && value.getPort() != 443) || (!("".equals(value.getRawPath()) || "/".equals(value.getRawPath())))) return null;
            return value;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    boolean configured() { return origin != null; }
    URI origin() { return origin; }
    /**
     * Resolves /checkout/<order> against the origin and appends lang=en unless keepLanguage is
     * set; null when the origin is null or the order is not 20 to 64 URL-safe characters.
     */
    static String checkoutUrl(URI origin, String order, boolean keepLanguage) {return order != null && order.matches("[A-Za-z0-9_-]{20,64}") && origin != null ?origin.resolve("/checkout/" + order).toASCIIString() + (keepLanguage?"":"?lang=en"):null;}

    boolean hasIdentity() { try { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); return ks.containsAlias(KEY_ALIAS); } catch (Exception ignored) { return false; } }
    JSONObject pairedSummary() { return configured() ? OfflineLicenseStore.Companion.paired(cachedSummary(true)) : null; }
    /**
     * identity(false) never generates a key, so a missing key, an unusable Android ID or a failing
     * store read all end as state unverified.
     */
    JSONObject cachedSummary(boolean quota) {
        JSONObject output = new JSONObject();
        try {
            if (!configured()) return output.put("state", "unconfigured");
            Identity identity = identity(false);
            JSONObject cached = offline.read(identity.device, identity.keyHash(), quota);
            return cached;
        } catch (Exception ignored) { try { return output.put("state", "unverified"); } catch (JSONException impossible) { throw new AssertionError(impossible); } }
    }

    JSONObject request(String action, JSONObject content) throws Exception {
        synchronized (REQUEST_ORDER) { return perform(action, content); }
    }

    /**
     * The proof signs a fixed header line, the server challenge, the action and the body hash
     * joined by newlines, binding it to exactly this body and operation.
     */
    private JSONObject perform(String action, JSONObject content) throws Exception {
        if (!configured()) throw new Failure("unconfigured");
        if (!OPERATIONS.contains(action)) throw new Failure("invalid_request");
        byte[] body = content.toString().getBytes(StandardCharsets.UTF_8);
        // Checked before identity(true), so an oversized body never causes key creation.
        if (body.length > 8_192) throw new Failure("invalid_request");
        Identity identity = identity(true);
        try {
            String bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body));
            JSONObject challengeRequest = new JSONObject().put("operation", action).put("bodyHash", bodyHash).put("device", identity.device).put("publicKey", b64(identity.key.getCertificate().getPublicKey().getEncoded()));
            JSONObject challengePayload = post("challenge", challengeRequest.toString().getBytes(StandardCharsets.UTF_8), null, null);
            String challenge = challengePayload.optString("challenge");
            // A missing challenge comes back from optString as empty and fails this 20 to 90
            // character check too.
            if (!challenge.matches("[A-Za-z0-9_-]{20,90}")) throw new Failure("invalid_response");
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(identity.key.getPrivateKey());
            signer.update(("RELIO-LICENSE-V1\n" + challenge + "\n" + action + "\n" + bodyHash).getBytes(StandardCharsets.US_ASCII));
            JSONObject result = post(action, body, challenge, b64(signer.sign()));
            if ("status".equals(action) || "restore".equals(action)) {
                // The store may refuse an older response, reported as stale_response; any other
                // store error becomes invalid_response.
                try { offline.accept(result, identity.device, identity.keyHash()); } catch (OfflineLicenseStore.StaleResponse ignored) { throw new Failure("stale_response"); } catch (Exception ignored) { throw new Failure("invalid_response"); }
            }
            return result;
        } catch (Failure failure ) {if (Set.of("invalid_proof", "key_already_bound", "recovery_required", "revoked", "invalid_response").contains(failure.reason)) offline.discard(identity.device);throw failure;} catch (JSONException ignored) { offline.discard(identity.device); throw new Failure("invalid_response"); }
    }

    /**
     * Device is the hex SHA-256 of a fixed label plus the lowercased Android ID, always 64
     * characters; the ID must be 1 to 16 hex digits.
     */
    private Identity identity(boolean create) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || !androidId.matches("[0-9a-fA-F]{1,16}")) throw new Failure("identity_unavailable");
        String device = hex(MessageDigest.getInstance("SHA-256").digest(("RELIO-LICENSE-ANDROID-SCOPED-ID-V1\n" + androidId.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.US_ASCII)));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Class-wide lock so two threads cannot both find the alias missing and generate competing
        // keys.
        synchronized (RelioLicenseClient.class) {
            if (!ks.containsAlias(KEY_ALIAS)) {
                if (!create) throw new Failure("identity_unavailable");
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());
                generator.generateKeyPair();
            }
            KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) throw new Failure("identity_unavailable");
            return new Identity(device, (KeyStore.PrivateKeyEntry) entry);
        }
    }

    /**
     * Redirects are not followed and caching is off, with 7-second connect and read timeouts; the
     * challenge and proof headers are sent only for the signed second call.
     */
    private JSONObject post(String path, byte[] body, String challenge, String proof) throws Exception {
        URL url = origin.resolve("/v1/" + path).toURL();
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(7_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        if (challenge != null) { connection.setRequestProperty("X-Relio-Challenge", challenge); connection.setRequestProperty("X-Relio-Proof", proof); }
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
            int status = connection.getResponseCode();
            // 5xx is an IOException and 3xx is invalid_response. Other non-2xx statuses use the
            // JSON error field as the reason when it is 1 to 45 lowercase letters or underscores,
            // so a 403 with error revoked throws revoked, and anything else gives unavailable.
            if (status >= 500) throw new IOException("License server temporarily unavailable");
            if (status >= 300 && status < 400) throw new Failure("invalid_response");
            if (status < 200 || status >= 300) {
                try (InputStream stream = connection.getErrorStream()) { if (stream != null) { JSONObject errorPayload= read(stream); String reason = errorPayload.optString("error", "unavailable"); throw new Failure(reason.matches("[a-z_]{1,45}") ? reason : "unavailable"); } }
                throw new Failure("unavailable");
            }
            try (InputStream stream = connection.getInputStream()) { return read(stream); }
        } finally { connection.disconnect(); }
    }

    /**
     * The limit is checked before each write, so exactly 65,536 bytes passes; the whole is then
     * parsed as UTF-8 JSON.
     */
    private static JSONObject read(InputStream stream) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; for (int read; (read = stream.read(buffer)) != -1;) { if (output.size() + read > 65_536) throw new Failure("invalid_response"); output.write(buffer, 0, read); } return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); }
    }

    private static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Masking with 0xff avoids sign extension; byte 0xA3 becomes a3, always two lowercase
        // digits per byte.
        for (byte b : bytes) value.append(Character.forDigit((b & 0xff) >>> 4, 16)).append(Character.forDigit(b & 0xf, 16));
        return value.toString();
    }
    private static final class Identity {
        final String device; final KeyStore.PrivateKeyEntry key;
        Identity(String device, KeyStore.PrivateKeyEntry key) { this.device = device; this.key = key; }
        String keyHash() throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(key.getCertificate().getPublicKey().getEncoded())); }
    }
}
