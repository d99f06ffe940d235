package app.tether.core

/**
 * Values are not in order: UNKNOWN_DEVICE is 2 and PAIRING_CLOSED is 3.
 */
object Reject {
    /** an unsupported protocol version */
    const val BAD_VERSION = 1
    /** pairing mode, but the device is not in pairing mode */
    const val PAIRING_CLOSED = 3
    /** resume mode, but the device is not a trusted host */
    const val UNKNOWN_DEVICE = 2
    /** a host is already connected */
    const val BUSY = 4
}
