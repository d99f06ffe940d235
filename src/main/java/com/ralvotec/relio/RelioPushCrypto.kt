package com.ralvotec.relio

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * Keys and sealed notices for the push relay. A central's 32-byte secret yields, as the support
 * relay's does, the room (SHA-256 of the secret) and the bearer proof (HMAC-SHA256 over a fixed
 * label), plus the notice key (HMAC-SHA256 over another label). The relay sees the room, the
 * proof and the sealed payload; only the central, which holds the secret, opens the notice.
 */
object RelioPushCrypto {

    const val AUTH_LABEL = "RELIO push auth v1"
    const val SEAL_LABEL = "RELIO push seal v1"

    // Texts are cut so that a sealed notice stays well inside one push.
    const val MAX_BODY = 600
    const val MAX_ADDR = 64

    private val random = SecureRandom()

    class Keys(val key: ByteArray, val proof: String, val room: String)

    fun hex(b: ByteArray): String = SupportRelay.hex(b)

    /** Null for an odd length or a non-hex digit. */
    fun unhex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(s[2 * i], 16)
            val lo = Character.digit(s[2 * i + 1], 16)
            if (hi < 0 || lo < 0) return null
            out[i] = (hi shl 4 or lo).toByte()
        }
        return out
    }

    fun newSecret() = ByteArray(32).also { random.nextBytes(it) }

    fun bounded(s: String, n: Int) = RelioMms.head(s, n)

    fun derive(secret: ByteArray) =
        Keys(mac(secret, SEAL_LABEL), hex(mac(secret, AUTH_LABEL)), SupportRelay.room(secret))

    private fun mac(secret: ByteArray, label: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret, "HmacSHA256"))
            doFinal(label.toByteArray(StandardCharsets.UTF_8))
        }

    /**
     * The payload is standard padded Base64 of: a 12-byte random nonce, then the AES-256-GCM
     * ciphertext of the notice's UTF-8 JSON, then the 16-byte tag; no associated data
     * (SharedFileWire's request envelope). The key is Keys.key.
     */
    fun sealNotice(key: ByteArray, json: String): String = Base64.getEncoder().encodeToString(
        SharedFileWire.sealRequest(key, json.toByteArray(StandardCharsets.UTF_8)))

    fun smsNotice(addr: String, body: String, date: Long, id: Long, line: JSONObject?) =
        notice(RelioPushRules.SMS, line)
            .put("id", id)
            .put("addr", bounded(addr, MAX_ADDR))
            .put("body", bounded(body, MAX_BODY))
            .put("date", date)
            .toString()

    /** The item is one of RelioMms' list items. */
    fun mmsNotice(item: JSONObject, line: JSONObject?) =
        notice(RelioPushRules.MMS, line)
            .put("id", item.optLong("id"))
            .put("addr", bounded(item.optString("from").ifEmpty { item.optString("addr") }, MAX_ADDR))
            .put("body", bounded(item.optString("text"), MAX_BODY))
            .put("date", item.optLong("date"))
            .apply { item.optString("subj").takeIf { it.isNotEmpty() }?.let { put("subj", it) } }
            .toString()

    fun callNotice(cid: String, num: String, sub: Int?, nowMs: Long) =
        notice(RelioPushRules.CALL, null)
            .put("cid", cid)
            .put("num", bounded(num, MAX_ADDR))
            .put("at", nowMs)
            .apply { if (sub != null) put("sub", sub) }
            .toString()

    fun batteryNotice(episodeId: String, percent: Int, nowMs: Long) =
        notice(RelioPushRules.BATTERY, null)
            .put("id", episodeId)
            .put("percent", percent)
            .put("at", nowMs)
            .toString()

    private fun notice(kind: String, line: JSONObject?) = JSONObject().put("v", 1).put("kind", kind)
        .apply { if (line != null) put("line", line) }
}
