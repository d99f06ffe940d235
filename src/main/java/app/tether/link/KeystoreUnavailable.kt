package app.tether.link

/** The gate refused a Keystore operation; [why] names the reason. */
class KeystoreUnavailable(val why: String) : Exception("keystore $why")
