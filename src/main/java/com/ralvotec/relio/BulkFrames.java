package com.ralvotec.relio;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM record framing: request nonce plus sequence as AAD, and an HMAC-derived 96-bit nonce. */
public final class BulkFrames {
  public static final int CHUNK = 192 * 1024;
  public static final int TAG = 16;
  public static final int RECORD = CHUNK + TAG;

  private final byte[] requestNonce;
  private final javax.crypto.spec.SecretKeySpec key;
  private final Mac nonceMac;

  public BulkFrames(byte[] key, byte[] nonceKey, byte[] requestNonce)
      throws GeneralSecurityException {
    if (key.length != 32 || nonceKey.length != 32 || requestNonce.length != 12)
      throw new GeneralSecurityException("Bad bulk parameters");
    this.key = new javax.crypto.spec.SecretKeySpec(key, "AES");
    nonceMac = Mac.getInstance("HmacSHA256");
    nonceMac.init(new javax.crypto.spec.SecretKeySpec(nonceKey, "HmacSHA256"));
    this.requestNonce = requestNonce.clone();
  }

  public static long wireLength(long size, long start) {
    long bodyLen = size - start;
    if (bodyLen < 0) throw new IllegalArgumentException("start beyond size");
    // An empty body still takes one record, so size == start gives 16 wire bytes; 200,000 body
    // bytes need two records and give 200,032.
    long records = Math.max(1, (bodyLen + CHUNK - 1) / CHUNK);
    return bodyLen + records * TAG;
  }

  /** Clear offset of the record that contains the given wire offset. */
  public static long recordOffset(long start, long wireOffset) {
    // Each full record is RECORD wire bytes carrying CHUNK clear bytes. For example, wire offset
    // 400,000 lies in record 2, which starts at clear offset start + 393,216.
    return start + (wireOffset / RECORD) * CHUNK;
  }

  public static int skipInRecord(long wireOffset) {
    return (int) (wireOffset % RECORD);
  }

  public byte[] aad(long sequence) {
    return ByteBuffer.allocate(requestNonce.length + 8)
        .put(requestNonce)
        .putLong(sequence)
        .array();
  }

  /**
   * The shared Mac is stateful, so calls are serialized. The nonce is the first 12 bytes of the
   * HMAC over the AAD, so one sequence always maps to one nonce.
   */
  public synchronized byte[] nonce(long sequence) {
    return java.util.Arrays.copyOf(nonceMac.doFinal(aad(sequence)), 12);
  }

  public byte[] seal(long sequence, byte[] chunk) throws GeneralSecurityException {
    if (chunk.length > CHUNK) throw new GeneralSecurityException("Chunk too large");
    return crypt(Cipher.ENCRYPT_MODE, sequence, chunk);
  }

  public byte[] open(long sequence, byte[] ciphertextAndTag) throws GeneralSecurityException {
    if (ciphertextAndTag.length < TAG || ciphertextAndTag.length > RECORD)
      throw new GeneralSecurityException("Bad record");
    return crypt(Cipher.DECRYPT_MODE, sequence, ciphertextAndTag);
  }

  private byte[] crypt(int mode, long sequence, byte[] input)
      throws GeneralSecurityException {
    byte[] aad = aad(sequence);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, key, new GCMParameterSpec(128, nonce(sequence)));
    cipher.updateAAD(aad);
    return cipher.doFinal(input);
  }
}
