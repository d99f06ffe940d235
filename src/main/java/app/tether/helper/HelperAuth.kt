package app.tether.helper

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The token handshake on the loopback socket between the app and a helper it launched. Both hold the
 * token; neither sends it. Each side sends a fresh challenge, and each answers with an HMAC-SHA256
 * under the token of both challenges, the app first:
 *
 *   app → helper: its challenge      helper → app: its challenge (the nonce)
 *   app → helper: its answer         helper → app: its proof
 *
 * Fields go as one length byte and the bytes. The uid proof that the helper then hands to the app's
 * provider is a third HMAC of the same two challenges.
 */
object HelperAuth {

    private const val APP = "relio-helper app"
    private const val HELPER = "relio-helper helper"
    private const val UID = "relio-helper uid"

    /** The longest challenge taken. */
    private const val MAX_FIELD = 64

    /** What a verified helper needs for its proof: the token and both challenges. */
    class Anchor internal constructor(val token: String, val ours: ByteArray, val offer: ByteArray)

    /** The app's side: true once the helper proved it holds [token]. */
    @Throws(IOException::class)
    fun appAuthenticate(input: DataInputStream, output: DataOutputStream, token: String, bound: ByteArray): Boolean =
        appAuthenticateNonce(input, output, token, bound) {} != null

    /**
     * The app's side, with [ours] as its challenge: the helper's challenge once the helper proved it holds
     * [token], else null. [beforeProof] runs once the app answered, before the helper's proof is read.
     */
    @Throws(IOException::class)
    fun appAuthenticateNonce(
        input: DataInputStream, output: DataOutputStream, token: String, ours: ByteArray,
        beforeProof: () -> Unit,
    ): ByteArray? {
        write(output, ours)
        val nonce = read(input) ?: return null
        write(output, mac(token, APP, ours, nonce))
        beforeProof()
        val proof = read(input) ?: return null
        return nonce.takeIf { MessageDigest.isEqual(proof, mac(token, HELPER, ours, nonce)) }
    }

    /** The helper's side, with [offer] as its challenge: the anchor for [writeProof] once the app proved it holds [token], else null. */
    @Throws(IOException::class)
    fun helperVerify(input: DataInputStream, output: DataOutputStream, token: String, offer: ByteArray): Anchor? {
        val ours = read(input) ?: return null
        write(output, offer)
        val answer = read(input) ?: return null
        return Anchor(token, ours, offer).takeIf { MessageDigest.isEqual(answer, mac(token, APP, ours, offer)) }
    }

    /** The helper's proof that it holds the token too. */
    @Throws(IOException::class)
    fun writeProof(output: DataOutputStream, anchor: Anchor) {
        write(output, mac(anchor.token, HELPER, anchor.ours, anchor.offer))
    }

    /** The proof of one session ([ours] the app's challenge, [nonce] the helper's) that the helper hands to the app's provider. */
    fun uidProof(token: String, ours: ByteArray, nonce: ByteArray): ByteArray = mac(token, UID, ours, nonce)

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun mac(token: String, label: String, first: ByteArray, second: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(token.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            update(label.toByteArray(Charsets.UTF_8))
            update(first)
            update(second)
            doFinal()
        }

    private fun write(output: DataOutputStream, field: ByteArray) {
        output.writeByte(field.size)
        output.write(field)
        output.flush()
    }

    /** A field, or null when its length is out of bounds. */
    private fun read(input: DataInputStream): ByteArray? {
        val n = input.readUnsignedByte()
        if (n !in 1..MAX_FIELD) return null
        return ByteArray(n).also { input.readFully(it) }
    }
}
