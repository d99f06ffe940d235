package app.tether.helper

/** The judgement of an opened injection path. */
object InjectChoice {
    enum class Verdict {
        /** The path reaches the call's uplink: keep it. */
        KEEP,
        /** Not the call's uplink: close it and try the next method. */
        NEXT,
        /** No route reported: used only when no other method is kept. */
        LAST_RESORT,
    }
}
