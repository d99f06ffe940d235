/*
 * Talks to a support relay over HTTP on behalf of a single secret. The constructor derives two
 * values from a 32-byte secret: the room id as a SHA-256 hex digest, and the bearer proof as an
 * HMAC-SHA256 hex over a fixed label. request picks the message or inbox endpoint under a base URL
 * normalised to end in a slash. post sends a capped JSON body and returns the capped response
 * text. Any status other than 200 is thrown as Status, so callers can read the code.
 */
package com.ralvotec.relio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small relay transport. A 32-byte secret yields the room id (SHA-256) and the bearer proof
 * (HMAC-SHA256 over a fixed label); requests are JSON POSTs with redirects and caching disabled.
 */
public final class SupportRelay {
  static final String LIVE = "https://relay.example/relio/support/";
  static final int SECRET_BYTES = 32;
  static final String AUTH_LABEL = "RELIO relay auth v1";

  /**
   * Carries the HTTP status so callers can branch on it, for example 429.
   */
  static class Status extends IOException {
    final int code;
    Status(int c) { super("Support request status " + c); code = c; }
  }

  final String room;
  final String proof;
  private final String base;

  SupportRelay(byte[] secret, String relay) throws GeneralSecurityException {
    // Any length other than 32 bytes is rejected before a key is derived.
    if (secret == null || secret.length != SECRET_BYTES)
      throw new IllegalArgumentException("support secret");
    room = room(secret); proof = proof(secret);
    // The trailing slash is added when missing so that appending an endpoint name forms a valid
    // path.
    base = relay.endsWith("/") ? relay : relay + "/";
  }

  static String room(byte[] secret) throws GeneralSecurityException {
    return hex(MessageDigest.getInstance("SHA-256").digest(secret));
  }
  static String proof(byte[] secret) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    return hex(mac.doFinal(AUTH_LABEL.getBytes(StandardCharsets.UTF_8)));
  }
  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    // The & 0xF undoes sign extension of negative bytes; for example 0xA3 gives the digits a and
    // 3. Output is two lowercase digits per byte.
    for (byte b : bytes) out.append(Character.forDigit((b >>> 4) & 0xF, 16))
        .append(Character.forDigit(b & 0xF, 16));
    return out.toString();
  }
  static byte[] unhex(String value) {
    // Only a 64-character string decodes, giving 32 bytes; any other length, or any character
    // outside 0-9 and a-f, returns null.
    if (value == null || value.length() != SECRET_BYTES * 2) return null;
    byte[] out = new byte[SECRET_BYTES];
    for (int i = 0; i < out.length; i++) {
      int high = nibble(value.charAt(i * 2)), low = nibble(value.charAt(i * 2 + 1));
      if (high < 0 || low < 0) return null;
      out[i] = (byte) ((high << 4) | low);
    }
    return out;
  }

  String request(boolean write, String body) throws IOException {
    return post((HttpURLConnection) new URL(base + (write ? "message" : "inbox")).openConnection(), body);
  }

  String post(HttpURLConnection connection, String body) throws IOException {
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(6_000); connection.setReadTimeout(10_000);
      connection.setUseCaches(false); connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Authorization", "Bearer " + proof);
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The 8192-byte cap is checked before any body is written, so an oversized request never
      // reaches the relay.
      if (bytes.length > 8192) throw new IOException("Request too large");
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) throw new Status(code);
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
          // Reading stops with an error once the response would exceed 1,500,000 bytes.
          if (output.size() + count > 1_500_000) throw new IOException("Response too large");
          output.write(buffer, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
      }
    } finally { connection.disconnect(); }
  }

  private static int nibble(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    // Only lowercase letters are accepted, matching what hex produces.
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
  }
}
