package app.tether.link

/** The hub's build version label. */
object HubBuild {
    /**
     * A fixed label, returned unchanged on every read.
     */
    val VERSION_NAME: String get() = "0.3.32-lab"
}
