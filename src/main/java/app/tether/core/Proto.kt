package app.tether.core

/** Pure protocol constants. */
object Proto {
    const val VERSION = 1
    const val MODE_RESUME = 0
    const val MODE_PAIR = 1
    /** Resume with the pair key stored at the last handshake in place of the static DH. */
    const val MODE_STORED = 2

    const val CH_CONTROL = 0x00
    const val CH_AUDIO = 0x01

    /**
     * Exact byte lengths of the hello and hello-ack messages.
     */
    const val HELLO_LEN = 148
    const val HELLO_ACK_LEN = 82

    /**
     * 0xFF is the largest value one unsigned byte holds.
     */
    const val CH_FINISH: Int = 0xFF

    /** "TETHER-HS-1" */
    val TH_LABEL: ByteArray = "TETHER-HS-1".toByteArray(Charsets.UTF_8)

    /** "tether/1 keys" */
    val HKDF_INFO: ByteArray = "tether/1 keys".toByteArray(Charsets.UTF_8)

    /** "tether/1 pair key" */
    val PAIR_INFO: ByteArray = "tether/1 pair key".toByteArray(Charsets.UTF_8)
}
