// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: an RSA
// public key in Android's adb format (the RSAPublicKey struct of adbd: 2048-bit modulus as
// little-endian words with its Montgomery constants), as adbkey.pub holds it.
package io.github.muntashirakon.adb;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

public final class AndroidPubkey {
    private static final int WORDS = 2048 / 32;

    private AndroidPubkey() {
    }

    /** The 524-byte struct: word count, -1/n[0] mod 2^32, n, R^2 mod n (R = 2^2048), exponent. */
    public static byte[] encode(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = n.mod(r32).modInverse(r32).negate().mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(2 * 2048).mod(n);
        ByteBuffer b = ByteBuffer.allocate(4 + 4 + 2 * WORDS * 4 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(WORDS).putInt(n0inv.intValue());
        for (int i = 0; i < WORDS; i++) b.putInt(n.shiftRight(32 * i).intValue());
        for (int i = 0; i < WORDS; i++) b.putInt(rr.shiftRight(32 * i).intValue());
        b.putInt(key.getPublicExponent().intValue());
        return b.array();
    }

    /** "base64 name" with a closing NUL, as sent in AUTH and in the pairing peer info. */
    public static byte[] encodeWithName(RSAPublicKey key, String name) {
        String s = Base64.getEncoder().encodeToString(encode(key)) + " " + name + "\u0000";
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
