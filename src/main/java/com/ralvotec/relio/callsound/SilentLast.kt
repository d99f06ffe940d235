package com.ralvotec.relio.callsound

/** Puts methods in [silent] after all others. */
class SilentLast(private val silent: Set<String>) : Comparator<String?> {

    override fun compare(p0: String?, p1: String?): Int {
        // There are only two ranks, so a stable sort keeps the order within each group.
        return (if (p0 in silent) 1 else 0).compareTo(if (p1 in silent) 1 else 0)
    }

}
