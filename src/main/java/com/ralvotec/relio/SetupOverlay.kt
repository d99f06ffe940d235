package com.ralvotec.relio

import java.util.concurrent.atomic.AtomicInteger

/**
 * Session-scoped bookkeeping for the first-run setup overlay: a refcount of
 * the setup overlays currently open in this process.
 */
object SetupOverlay {
    private val count = AtomicInteger()

    /** Number of setup overlays currently open in this process. */
    val open: Int get() = count.get()

    fun opened() {
        // No upper bound, so each opened needs a matching closed or open never returns to zero.
        count.incrementAndGet()
    }

    /** Floors at zero, so an unbalanced close never goes negative. */
    fun closed() {
        // Atomic update, so concurrent closes cannot both read the same value.
        count.updateAndGet { maxOf(0, it - 1) }
    }

    /** Drop all counts. Tests only. */
    internal fun resetForTest() {
        count.set(0)
    }

    /**
     * The stepping-aside decision, as a pure function of what the setup asks
     * for and how many overlays are open.
     */
    fun stepAside(firstRunNeeded: Boolean, open: Int): Boolean =
        firstRunNeeded && open > 0
}
