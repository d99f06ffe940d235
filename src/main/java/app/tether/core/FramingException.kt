package app.tether.core

/** Framing rejected a frame. */
class FramingException(msg: String) : Exception(msg)
