package app.tether.core

/** Handshake failure with an optional reject code. */
class HandshakeException(msg: String, val reject: Int? = null) : Exception(msg)
