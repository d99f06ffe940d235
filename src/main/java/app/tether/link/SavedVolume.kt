package app.tether.link

/**
 * One-shot store for the volume a stream had before it was changed: written
 * at most once, read once and cleared. The store is injected; a negative
 * value means nothing is held.
 */
class SavedVolume(private val load: () -> Int, private val store: (Int) -> Unit) {
    /**
     * No cached state: each check calls load(), and store(-1) marks the store empty.
     */
    val saved: Boolean get() = load() >= 0
    /** Record [volume] as the baseline, only when none is held and the value
     *  is not negative. */
    fun save(volume: Int) { if (!saved && volume >= 0) store(volume) }
    /** The saved baseline, cleared on read (a later save is then allowed).
     *  Null = none held. */
    fun takeBack(): Int? = load().takeIf { it >= 0 }?.also { store(-1) }
}
