package app.tether.core

/** Key material for one session. */
class SessionKeys(val th: ByteArray, val c2p: ByteArray, val p2c: ByteArray)
