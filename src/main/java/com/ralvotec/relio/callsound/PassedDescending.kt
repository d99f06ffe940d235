package com.ralvotec.relio.callsound

import kotlin.comparisons.compareValues

/** Orders pairs by their second value, largest first. */
class PassedDescending : Comparator<Pair<String?, Long?>> {

    override fun compare(p0: Pair<String?, Long?>, p1: Pair<String?, Long?>): Int {
        // The arguments are swapped to sort descending. compareValues ranks null lowest, so null
        // values come last.
        return compareValues(p1.second, p0.second)
    }

}
