package com.ralvotec.relio

import io.github.muntashirakon.adb.AndroidPubkey
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey

/**
 * The fingerprint Android shows for a debugging key in "Allow USB debugging?": MD5 of the key in
 * adb's format, as upper-case hex pairs joined by colons.
 */
object AdbKeyFingerprint {
    fun of(key: RSAPublicKey): String =
        MessageDigest.getInstance("MD5").digest(AndroidPubkey.encode(key))
            .joinToString(":") { "%02X".format(it.toInt() and 0xff) }
}
