package app.tether.core

import java.security.KeyPair
import java.security.SecureRandom

/** Central side of the handshake: hello, ack handling and finish verification. */
class CentralHandshake(
    private val staticKey: KeyPair, private val peerStatic: ByteArray,
    private val token: ByteArray?,
    // randomness is injectable; by default it is generated fresh
    private val ephemeral: KeyPair = P256.generate(),
    private val nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
    private val pairKey: ByteArray? = null,
) {
    // Fixed when there is no token but a stored pairKey, which then takes the
    // ephemeral-to-peerStatic DH's place with an empty psk.
    val fixed: Boolean get() = token == null && pairKey != null
    lateinit var helloBody: ByteArray; private set
    var keys: SessionKeys? = null; private set
    /** Pairing key derived in receive(); stays null when fixed. */
    var pairKeyCandidate: ByteArray? = null; private set

    fun hello(): Record {
        // Hello type: 1 token, 2 stored pair key, 0 neither; a token wins when both are set.
        val t = if (token != null) Proto.MODE_PAIR else if (pairKey != null) Proto.MODE_STORED else Proto.MODE_RESUME
        helloBody = Hello(t, P256.encode(ephemeral.public), nonce, P256.encode(staticKey.public)).encoded()
        return Record(Kind.HELLO, helloBody)
    }

    /** Returns the session and the finish record (channel 255) sealed with it. */
    fun receive(r: Record): Pair<SecureSession, Record> {
        // Kind 3 is a rejection; its first body byte, if any, is the reason code.
        if (r.kind == Kind.REJECT) throw HandshakeException("rejected", r.body.firstOrNull()?.toInt())
        // Ack must be exactly 82 bytes; bytes 1..65 hold the peer's encoded ephemeral key.
        if (r.kind != Kind.HELLO_ACK || r.body.size != Proto.HELLO_ACK_LEN) throw HandshakeException("bad ack")
        val peerEph = r.body.copyOfRange(1, 66)
        val dhTail = P256.ecdh(ephemeral.private, peerEph)
        val dhBridge = P256.ecdh(staticKey.private, peerEph)
        // hello() must have run first, since the transcript covers helloBody.
        val th = KeySchedule.transcript(helloBody, r.body)
        keys = when {
            fixed -> KeySchedule.derive(dhTail, pairKey!!, dhBridge, ByteArray(0), th)
            else -> {
                val dhPsk = P256.ecdh(ephemeral.private, peerStatic)
                val psk = token ?: ByteArray(0)
                pairKeyCandidate = KeySchedule.pairKey(dhTail, dhPsk, dhBridge, psk, th,
                    peerStatic, P256.encode(staticKey.public))
                KeySchedule.derive(dhTail, dhPsk, dhBridge, psk, th)
            }
        }
        return SecureSession(keys!!.c2p, keys!!.p2c).let { s -> s to s.seal(Proto.CH_FINISH, th) }
    }

    /** Checks that the peer's finish record is on channel 255 and carries keys.th. */
    fun verifyFinish(s: SecureSession, r: Record) {
        if (r.kind == Kind.REJECT) throw HandshakeException("rejected", r.body.firstOrNull()?.toInt())
        val (ch, vd) = s.open(r)
        if (ch != Proto.CH_FINISH || !vd.contentEquals(keys!!.th)) throw HandshakeException("finish mismatch")
    }
}
