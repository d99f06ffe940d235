package com.ralvotec.relio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/** Pinned-signature verification and monotone offline-time rules for install-bound grants. */
public final class OfflineLicenseGrant {
  /**
   * Three days, or 259,200 seconds, is the longest offline window a grant may claim.
   */
  static final long MAX_SECONDS = 3L * 24L * 60L * 60L;
  static final long CLOCK_TOLERANCE_MS = 2_000L;

  final String state;
  final long issued;
  final long offlineEnd;
  final Long entitlementEnd;

  private OfflineLicenseGrant(String state, long issued, long offlineEnd,
      Long entitlementEnd) {
    this.state = state;
    this.issued = issued;
    this.offlineEnd = offlineEnd;
    this.entitlementEnd = entitlementEnd;
  }

  /** Verifies both the ECDSA signature and the canonical claims before accepting grant bytes. */
  static OfflineLicenseGrant verify(JSONObject envelope, String pinnedPublicKey,
      String pinnedKid, String deviceID, String licenseKey) throws Exception {
    String payload = string(envelope, "payload");
    byte[] payloadBytes = decode(payload, 4_096);
    byte[] signature = decode(string(envelope, "signature"), 80);
    Signature verify = Signature.getInstance("SHA256withECDSA");
    verify.initVerify(KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(decode(pinnedPublicKey, 128))));
    // The signature covers a fixed prefix plus the base64url payload text exactly as received, not
    // the decoded bytes.
    verify.update("RELIO-OFFLINE-GRANT-V1\n"
        .concat(payload)
        .getBytes(StandardCharsets.US_ASCII));
    require(verify.verify(signature));

    JSONObject claims = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
    require(integer(claims, "v") == 1L
        && pinnedKid.equals(string(claims, "iss"))
        && "com.ralvotec.relio.android.license".equals(string(claims, "aud"))
        && deviceID.matches("[0-9a-f]{64}")
        && deviceID.equals(string(claims, "device"))
        && licenseKey.matches("[0-9a-f]{64}")
        && licenseKey.equals(string(claims, "key")));
    long issued = timestamp(claims, "iat");
    long offlineEnd = timestamp(claims, "exp");
    // entitlementExpires must be present, and its null or non-null form must match the state
    // below.
    require(offlineEnd > issued && offlineEnd - issued <= MAX_SECONDS
        && claims.has("entitlementExpires"));
    String state = string(claims, "state");
    Long entitlementEnd = null;
    if ("perpetual".equals(state)) {
      require(claims.isNull("entitlementExpires"));
    } else {
      require(("trial".equals(state) || "licensed".equals(state)));
      entitlementEnd = timestamp(claims, "entitlementExpires");
      require(offlineEnd <= entitlementEnd);
    }
    return new OfflineLicenseGrant(state, issued, offlineEnd, entitlementEnd);
  }

  /** Enforces the online status response's exact binding to the installed grant. */
  void checkStatus(JSONObject response, long now) throws Exception {
    require(issued == timestamp(response, "serverTime")
        && state.equals(string(response, "state"))
        && Math.abs(now / 1_000L - issued) <= 5 * 60L
        && response.has("expires"));
    if (entitlementEnd == null) {
      require(response.isNull("expires"));
    } else {
      require(entitlementEnd == timestamp(response, "expires"));
    }
  }

  JSONObject summary(long now) throws Exception {
    String state;
    // Entitlement expiry is checked first, so a lapsed entitlement reports expired rather than
    // unverified.
    if (entitlementEnd != null && now >= entitlementEnd) {
      state = "expired";
    } else if (now < issued || now >= offlineEnd) {
      state = "unverified";
    } else {
      state = "trial".equals(this.state) ? "trial" : "active";
    }
    JSONObject out = new JSONObject().put("state", state).put("verifiedAt", issued);
    if (entitlementEnd != null) out.put("validUntil", entitlementEnd);
    return out;
  }

  /** Monotone trusted time within one boot, bounded by the allowed wall-clock drift. */
  static long trustedTime(long baseSeconds, long baseWall, long baseElapsed,
      int baseBoot, long lastSeen, long wall, long elapsed, int boot)
      throws GeneralSecurityException {
    // Any reboot, elapsed clock going back, or wall clock falling below lastSeen or more than 2 s
    // below the base rejects.
    require(boot >= 0 && boot == baseBoot && elapsed >= baseElapsed
        && wall >= lastSeen && wall >= baseWall - CLOCK_TOLERANCE_MS);
    long elapsedDelta = elapsed - baseElapsed;
    long wallDelta = wall - baseWall;
    // The wall clock may not advance more than 2 s slower than elapsed time since the base.
    require(wallDelta >= elapsedDelta - CLOCK_TOLERANCE_MS);
    long observed = baseSeconds + elapsedDelta / 1_000L;
    // For example, baseSeconds 1,000 with 30,500 ms elapsed gives 1,030, unless the wall clock or
    // lastSeen is later.
    return Math.max(observed, Math.max(wall, lastSeen) / 1_000L);
  }

  private static String string(JSONObject json, String key) throws Exception {
    Object value = json.get(key);
    require(value instanceof String);
    return (String) value;
  }

  private static long integer(JSONObject json, String key) throws Exception {
    Object value = json.get(key);
    // Only integral JSON numbers are accepted; doubles and numeric strings are rejected.
    require(value instanceof Integer || value instanceof Long);
    return ((Number) value).longValue();
  }

  private static long timestamp(JSONObject json, String key) throws Exception {
    long value = integer(json, key);
    // The upper bound is 9999-12-31T23:59:59Z in epoch seconds.
    require(value > 0L && value < 253_402_300_799L);
    return value;
  }

  private static byte[] decode(String value, int maximumBytes) throws Exception {
    require(value != null && !value.isEmpty()
        && value.length() <= (maximumBytes * 4 + 2) / 3
        && value.matches("[A-Za-z0-9_-]+"));
    byte[] out = Base64.getUrlDecoder().decode(value);
    require(out.length <= maximumBytes
        && Base64.getUrlEncoder().withoutPadding().encodeToString(out).equals(value));
    return out;
  }

  static void require(boolean condition) throws GeneralSecurityException {
    if (!condition) throw new GeneralSecurityException("Unverified offline license");
  }
}
