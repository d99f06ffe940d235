package com.ralvotec.relio.callsound

import app.tether.core.P256
import app.tether.link.KeystoreUnavailable
import java.security.PrivateKey
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches another installation's device profile, client side.
 *
 * Each request is signed by the [Signer] and carries a fresh ephemeral P-256 share.
 * The answer is opened with ECDH-P256 and HKDF into an AES-256-GCM key, with the
 * install and nonce bound as AAD. An attestation chain is attached when the server
 * asks for one, when the signer has no key, or on the single retry after a key
 * refusal.
 */
object ProfileFetch {
    const val MAGIC = "RELIO-PROFILE-V1"
    const val MAX_DOC = 256 * 1024

    /**
     * Gives the 25 ASCII bytes "RELIO-PROFILE-V1 response".
     */
    private val INFO = MAGIC.toByteArray(Charsets.US_ASCII) + " response".toByteArray(Charsets.US_ASCII)
    /**
     * This has no newline, so a label cannot shift the newline-joined signed fields.
     */
    private val LABEL = Regex("[A-Za-z0-9 ._+()-]{1,48}")
    private val ID = Regex("[0-9a-f]{32}")

    /** The requester's self-description, sent with every request. */
    data class Phone(val maker: String, val model: String, val device: String, val sdk: Int, val app: Long) {
        /** True when every label and number passes the wire checks; checked before a
         *  nonce is requested. */
        val askable: Boolean
            get() =
                listOf(maker, model, device).all { LABEL.matches(it) } &&
                    sdk in 30..99 && app in 1..9_999_999
    }

    /** A refusal is either a wire code (e.g. "expired") or "http-<status>". */
    class Refused(val code: String) : Exception("profile: $code")

    /** Wire transport. */
    interface Http {
        /** Posts [body] to [path]; returns the status and the parsed body, which may be null. */
        fun post(path: String, body: JSONObject): Pair<Int, JSONObject?>
    }

    /**
     * URL-safe and unpadded. unb64 throws IllegalArgumentException on characters outside that
     * alphabet.
     */
    fun b64(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)
    fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

    /** The exact bytes signed for a device-profile request:
     *  MAGIC, install, nonce, maker, model, device, sdk, app, eph. */
    fun signedBytes(install: String, nonce: String, p: Phone, eph: String): ByteArray =
        listOf(
            MAGIC,
            install,
            nonce,
            p.maker,
            p.model,
            p.device,
            p.sdk.toString(),
            p.app.toString(),
            eph,
        ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /** The wrapping key derives from the request ephemeral's private key and the
     *  answer's share, salted with the nonce. */
    fun open(
        answer: JSONObject,
        mine: PrivateKey,
        install: String,
        nonce: String,
    ): String {
        // A missing "v" reads as 0 and is refused.
        if (answer.optInt("v") != 1) throw Refused("bad-answer")
        val plain =
            try {
                // Inputs are the decoded nonce, the ECDH secret with the answer's share, INFO, and
                // 32 output bytes for AES-256.
                val wrapKey =
                    P256.hkdf(
                        unb64(nonce),
                        P256.ecdh(mine, unb64(answer.getString("epk"))),
                        INFO,
                        32,
                    )
                val gcm = Cipher.getInstance("AES/GCM/NoPadding")
                gcm.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(wrapKey, "AES"),
                    GCMParameterSpec(128, unb64(answer.getString("iv"))),
                )
                // The newline keeps install and nonce apart. An answer made for another install or
                // nonce fails the tag and surfaces as bad-answer.
                gcm.updateAAD("$install\n$nonce".toByteArray(Charsets.UTF_8)) // splice = tag failure
                gcm.doFinal(unb64(answer.getString("ct")))
            } catch (e: Refused) {
                // Rethrown unchanged so its code is not flattened by the catch-all below.
                throw e
            } catch (e: Exception) {
                // Any bad base64, missing field, ECDH failure or tag failure gives the same code,
                // bad-answer.
                throw Refused("bad-answer")
            }
        // Checked on the plaintext, so anything over 262144 bytes is refused after decryption.
        if (plain.size > MAX_DOC) throw Refused("bad-answer")
        return String(plain, Charsets.UTF_8)
    }

    /** A wire code names the refusal only when it is a plain vocabulary token;
     *  otherwise the HTTP status stands in. */
    private fun refusal(status: Int, answer: JSONObject?): Refused {
        // The code is kept only if it is 1 to 24 lowercase letters or hyphens. Otherwise it falls
        // back to the status, e.g. "http-503", or "http-200" for an empty 200.
        val code = answer?.optString("error")?.takeIf { it.matches(Regex("[a-z-]{1,24}")) }
        return Refused(code ?: "http-$status")
    }

    /**
     * Runs one full retrieval. Returns the decrypted profile JSON; throws [Refused]
     * when the server or the answer refuses. [licence] is sent along when not null.
     */
    fun fetch(
        http: Http,
        signer: Signer,
        install: String,
        phone: Phone,
        licence: String? = null,
    ): String {
        // This is checked before the first post, so bad input never spends a nonce.
        if (!ID.matches(install) || !phone.askable) throw Refused("not-askable")
        // A signer without a key sends its chain on the first pass, so a key refusal is never
        // retried for it.
        var force = !signer.hasKey()
        repeat(2) {
            val (nS, nBody) = http.post("nonce", JSONObject().put("v", 1).put("install", install))
            if (nS != 200 || nBody == null) throw refusal(nS, nBody)
            // The nonce must be 16 to 64 URL-safe base64 characters before any key work starts.
            val nonce = nBody.optString("nonce").takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,64}")) }
                ?: throw Refused("bad-answer")

            // One ephemeral per request.
            val eph = P256.generate()
            val epk = b64(P256.encode(eph.public))
            val req =
                JSONObject()
                    .put("v", 1)
                    .put("install", install)
                    .put("nonce", nonce)
                    .put("app", phone.app)
                    .put("eph", epk)
                    .put(
                        "device",
                        JSONObject()
                            .put("maker", phone.maker)
                            .put("model", phone.model)
                            .put("device", phone.device)
                            .put("sdk", phone.sdk),
                    )
            if (licence != null) req.put("licence", licence)
            // Chain: when the server asks for it or when forced. Its challenge is the nonce.
            if (force || nBody.optBoolean("attest")) {
                // Using the nonce as the challenge ties the chain to this one round.
                val chain = signer.attest(unb64(nonce))
                // Fewer than two certificates cannot prove a chip key.
                if (chain.size < 2) throw Refused("no-chip-key")
                req.put("chain", JSONArray().also { a -> chain.forEach { a.put(b64(it)) } })
            }
            req.put("sig", b64(signer.sign(signedBytes(install, nonce, phone, epk))))

            val (gS, answer) = http.post("get", req)
            if (gS == 200 && answer != null) return open(answer, eph.private, install, nonce)

            val err = refusal(gS, answer)
            // Only a key-verdict refusal earns the chain-carrying retry — once.
            if (err.code !in setOf("attest", "signature") || force || req.has("chain")) throw err
            // The next pass takes a fresh nonce and ephemeral and always attaches a chain.
            force = true
        }
        // The second pass always returns or throws, because force is true by then.
        throw Refused("attest") // unreachable
    }

    /** Signs requests and supplies the attestation chain. */
    interface Signer {
        fun hasKey(): Boolean

        /** Signature over [data]; throws KeystoreUnavailable when the key cannot be used. */
        @Throws(KeystoreUnavailable::class)
        fun sign(data: ByteArray): ByteArray

        /** Certificate chain for [challenge]. */
        fun attest(challenge: ByteArray): List<ByteArray>
    }
}
