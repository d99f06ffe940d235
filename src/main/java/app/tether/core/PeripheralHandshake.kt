package app.tether.core

import java.security.KeyPair
import java.security.PrivateKey
import java.security.SecureRandom

/** Pure peripheral-side handshake state machine: hello in, hello/finish out. */
class PeripheralHandshake(
    private val staticKey: PrivateKey,
    private val ephemeral: KeyPair = P256.generate(),
    private val nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
    /** Our static public key in wire form; without it no pair key is derived. */
    private val staticPublic: ByteArray? = null,
) {
    var hello: Hello? = null
        private set
    var keys: SessionKeys? = null
        private set
    /** The pair key for the central's next mode-2 hello; null after a mode-2 hello itself. */
    var pairKey: ByteArray? = null
        private set
    private var session: SecureSession? = null

    /** Receive the central's hello, accepting only the [paired] static key. */
    fun receiveHello(r: Record, paired: ByteArray?, token: ByteArray?): Record =
        receiveHello(r, { k -> paired != null && paired.contentEquals(k) }, token)

    /** Receive the central's hello with a fixed pairing [token]. */
    fun receiveHello(r: Record, isKnown: (ByteArray) -> Boolean, token: ByteArray?): Record =
        receiveHello(r, isKnown, { token })

    /** Receive the central's hello; returns the peripheral_hello record to send. A mode-2 hello
     *  resumes with the pair key [pairKeyFor] holds for a known central. */
    fun receiveHello(
        r: Record,
        isKnown: (ByteArray) -> Boolean,
        tokenFor: (ByteArray) -> ByteArray?,
        pairKeyFor: (ByteArray) -> ByteArray? = { null },
    ): Record {
        if (r.kind != Kind.HELLO) throw HandshakeException("expected HELLO")
        val h = try {
            Hello.parse(r.body)
        } catch (e: HandshakeException) {
            return Record(Kind.REJECT, byteArrayOf((e.reject ?: 1).toByte()))
        }
        hello = h
        var stored: ByteArray? = null
        val pairingToken = when (h.mode) {
            Proto.MODE_RESUME -> {
                if (!isKnown(h.staticKey)) return Record(Kind.REJECT, byteArrayOf(Reject.UNKNOWN_DEVICE.toByte()))
                byteArrayOf()
            }
            Proto.MODE_STORED -> {
                stored = (if (isKnown(h.staticKey)) pairKeyFor(h.staticKey) else null)
                    ?: return Record(Kind.REJECT, byteArrayOf(Reject.UNKNOWN_DEVICE.toByte()))
                byteArrayOf()
            }
            else -> tokenFor(h.staticKey) ?: return Record(Kind.REJECT, byteArrayOf(Reject.PAIRING_CLOSED.toByte()))
        }

        val ephEncoded = P256.encode(ephemeral.public)
        val body = Bytes.concat(byteArrayOf(1), ephEncoded, nonce)
        val ee = P256.ecdh(ephemeral.private, h.ephemeral)
        val es = P256.ecdh(ephemeral.private, h.staticKey)
        val th = KeySchedule.transcript(r.body, body)
        // The stored pair key stands in for our static DH, as on the central's side.
        val derived = if (stored != null) KeySchedule.derive(ee, stored, es, byteArrayOf(), th) else {
            val se = P256.ecdh(staticKey, h.ephemeral)   // our static with their ephemeral
            pairKey = staticPublic?.let { KeySchedule.pairKey(ee, se, es, pairingToken, th, it, h.staticKey) }
            KeySchedule.derive(ee, se, es, pairingToken, th)
        }
        keys = derived
        session = SecureSession(derived.p2c, derived.c2p)
        return Record(Kind.HELLO_ACK, body)
    }

    /** Verify the encrypted finish (th); returns (session, finishAckRecord). */
    fun receiveFinish(r: Record): Pair<SecureSession, Record> {
        val sess = session ?: throw HandshakeException("no hello")
        val ks = keys!!
        val (t, body) = sess.open(r)
        if (t != Proto.CH_FINISH || !body.contentEquals(ks.th)) throw HandshakeException("finish mismatch")
        return sess to sess.seal(Proto.CH_FINISH, ks.th)
    }
}
