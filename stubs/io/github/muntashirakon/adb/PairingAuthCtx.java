// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: the
// authentication of adb pairing, shared with the adbd stand-in of the tests. SPAKE2 over
// edwards25519 as BoringSSL computes it (adb's pairing uses BoringSSL's SPAKE2), with the password
// = pairing code + TLS exported keying material; its key gives, through HKDF-SHA256, the
// AES-128-GCM key that seals each side's peer info.
package io.github.muntashirakon.adb;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

public final class PairingAuthCtx {
    private static final byte[] CLIENT_NAME = "adb pair client\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER_NAME = "adb pair server\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AES_INFO = "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII);

    private final boolean mClient;
    private final BigInteger mPrivate;
    private final BigInteger mPasswordScalar;
    private final byte[] mPasswordHash;
    private final byte[] mMsg;
    private SecretKeySpec mKey;
    private long mEncSeq;
    private long mDecSeq;

    /** The client is SPAKE2's "alice" and masks with M, the server "bob" with N. */
    public PairingAuthCtx(boolean client, byte[] password) {
        mClient = client;
        byte[] r = new byte[64];
        new SecureRandom().nextBytes(r);
        // A multiple of the cofactor 8, so the peer's point is cleared of small-order parts.
        mPrivate = le(r).mod(Ed.L).shiftLeft(3);
        mPasswordHash = sha512(password);
        BigInteger w = le(mPasswordHash).mod(Ed.L);
        // BoringSSL adds l, 2l and 4l by the low bits, so that w is a multiple of 8 too.
        if (w.testBit(0)) w = w.add(Ed.L);
        if (w.testBit(1)) w = w.add(Ed.L.shiftLeft(1));
        if (w.testBit(2)) w = w.add(Ed.L.shiftLeft(2));
        mPasswordScalar = w;
        Ed mask = (client ? Ed.M : Ed.N).mul(w);
        mMsg = Ed.B.mul(mPrivate).add(mask).encode();
    }

    /** This side's SPAKE2 message (32 bytes). */
    public byte[] getMsg() {
        return mMsg.clone();
    }

    /** Takes the peer's SPAKE2 message; false when it is not a point. */
    public boolean initCipher(byte[] theirMsg) {
        Ed q = theirMsg.length == 32 ? Ed.decode(theirMsg) : null;
        if (q == null) return false;
        Ed peersMask = (mClient ? Ed.N : Ed.M).mul(mPasswordScalar);
        byte[] shared = q.add(peersMask.negate()).mul(mPrivate).encode();
        MessageDigest sha = digest("SHA-512");
        byte[] myName = mClient ? CLIENT_NAME : SERVER_NAME;
        byte[] theirName = mClient ? SERVER_NAME : CLIENT_NAME;
        if (mClient) {
            put(sha, myName);
            put(sha, theirName);
            put(sha, mMsg);
            put(sha, theirMsg);
        } else {
            put(sha, theirName);
            put(sha, myName);
            put(sha, theirMsg);
            put(sha, mMsg);
        }
        put(sha, shared);
        put(sha, mPasswordHash);
        byte[] keyMaterial = sha.digest();
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(keyMaterial, null, AES_INFO));
        byte[] aes = new byte[16];
        hkdf.generateBytes(aes, 0, aes.length);
        mKey = new SecretKeySpec(aes, "AES");
        return true;
    }

    public byte[] encrypt(byte[] in) throws GeneralSecurityException {
        return gcm(Cipher.ENCRYPT_MODE, mEncSeq++, in);
    }

    /** Null when the peer used another code (the tag does not match). */
    public byte[] decrypt(byte[] in) {
        try {
            return gcm(Cipher.DECRYPT_MODE, mDecSeq++, in);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private byte[] gcm(int mode, long seq, byte[] in) throws GeneralSecurityException {
        // The nonce is the message counter, little-endian, in 12 bytes.
        byte[] nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(seq).array();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, mKey, new GCMParameterSpec(128, nonce));
        return c.doFinal(in);
    }

    private static void put(MessageDigest sha, byte[] data) {
        sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(data.length).array());
        sha.update(data);
    }

    private static MessageDigest digest(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha512(byte[] b) {
        return digest("SHA-512").digest(b);
    }

    private static BigInteger le(byte[] b) {
        byte[] be = new byte[b.length];
        for (int i = 0; i < b.length; i++) be[i] = b[b.length - 1 - i];
        return new BigInteger(1, be);
    }

    /** A point of edwards25519 in extended coordinates (X:Y:Z:T), x = X/Z, y = Y/Z, XY = ZT. */
    private static final class Ed {
        static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
        static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
        static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
        static final BigInteger D2 = D.shiftLeft(1).mod(P);
        static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
        static final Ed ZERO = new Ed(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
        static final Ed B = base();
        // BoringSSL's M and N: SHA-256 of these seeds, which decode as points at the first try.
        static final Ed M = decode(digestOf("edwards25519 point generation seed (M)"));
        static final Ed N = decode(digestOf("edwards25519 point generation seed (N)"));

        final BigInteger x, y, z, t;

        Ed(BigInteger x, BigInteger y, BigInteger z, BigInteger t) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.t = t;
        }

        private static Ed base() {
            BigInteger y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
            byte[] enc = new byte[32];
            byte[] be = y.toByteArray();
            for (int i = 0; i < be.length && i < 32; i++) enc[i] = be[be.length - 1 - i];
            return decode(enc);
        }

        private static byte[] digestOf(String seed) {
            return digest("SHA-256").digest(seed.getBytes(StandardCharsets.US_ASCII));
        }

        Ed add(Ed o) {
            BigInteger a = y.subtract(x).multiply(o.y.subtract(o.x)).mod(P);
            BigInteger b = y.add(x).multiply(o.y.add(o.x)).mod(P);
            BigInteger c = t.multiply(D2).multiply(o.t).mod(P);
            BigInteger d = z.shiftLeft(1).multiply(o.z).mod(P);
            BigInteger e = b.subtract(a), f = d.subtract(c), g = d.add(c), h = b.add(a);
            return new Ed(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P));
        }

        Ed negate() {
            return new Ed(P.subtract(x).mod(P), y, z, P.subtract(t).mod(P));
        }

        Ed mul(BigInteger k) {
            Ed r = ZERO;
            for (int i = k.bitLength() - 1; i >= 0; i--) {
                r = r.add(r);
                if (k.testBit(i)) r = r.add(this);
            }
            return r;
        }

        /** y little-endian, with the low bit of x in the top bit. */
        byte[] encode() {
            BigInteger zi = z.modInverse(P);
            BigInteger ax = x.multiply(zi).mod(P), ay = y.multiply(zi).mod(P);
            byte[] out = new byte[32];
            byte[] be = ay.toByteArray();
            for (int i = 0; i < be.length && i < 32; i++) out[i] = be[be.length - 1 - i];
            if (ax.testBit(0)) out[31] |= (byte) 0x80;
            return out;
        }

        /** Null when the bytes are no point of the curve. */
        static Ed decode(byte[] in) {
            byte[] b = in.clone();
            boolean odd = (b[31] & 0x80) != 0;
            b[31] &= 0x7f;
            BigInteger y = le(b);
            if (y.compareTo(P) >= 0) return null;
            BigInteger yy = y.multiply(y).mod(P);
            BigInteger u = yy.subtract(BigInteger.ONE).mod(P);
            BigInteger v = D.multiply(yy).add(BigInteger.ONE).mod(P);
            BigInteger xx = u.multiply(v.modInverse(P)).mod(P);
            BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
            if (!x.multiply(x).mod(P).equals(xx)) x = x.multiply(SQRT_M1).mod(P);
            if (!x.multiply(x).mod(P).equals(xx)) return null;
            if (x.testBit(0) != odd) x = P.subtract(x).mod(P);
            return new Ed(x, y, BigInteger.ONE, x.multiply(y).mod(P));
        }
    }
}
