/*
 * One-byte frame kind codes; the handshake kinds lie below SEALED.
 */
package app.tether.core

/** Frame kinds. */
object Kind {
    const val HELLO = 0x01
    const val HELLO_ACK = 0x02
    const val REJECT = 0x03
    const val SEALED = 0x10
}
