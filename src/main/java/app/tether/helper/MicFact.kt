package app.tether.helper

/** What is known about whether the other side of the call hears this phone's own mic on a layer. */
enum class MicFact(val wire: String) {
    /** Shown silent: the other side did not hear this phone's mic. */
    SILENT("silent"),
    /** Shown heard: the other side heard this phone's mic. */
    HEARD("heard"),
    /** Nothing shown yet. */
    UNKNOWN("unknown");

    companion object {
        /** Unknown or null wire strings give null. */
        fun of(wire: String?): MicFact? = entries.firstOrNull { it.wire == wire }
    }
}
