package app.tether.core

/** Thrown when a record cannot be sealed or opened. */
class SessionException(msg: String) : Exception(msg)
