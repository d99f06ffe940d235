package app.tether.data

import org.json.JSONObject

/** Picks the USSD route: the Ussd route first, the phone's own dialer once the
 *  carrier has refused codes on a SIM twice in a row. */
object UssdRoute {

    /**
     * after() compares by string, so this must match the refusal text Ussd sets.
     */
    const val REFUSED = "The carrier refused the code"

    /** Key of a SIM's count of refusals in a row. */
    fun key(sub: Int?): String = "ussd_refused_${sub ?: -1}"

    /** A success clears the count, a refusal adds one, other errors keep it. */
    fun after(refusedInARow: Int, r: JSONObject): Int = when {
        r.optBoolean("ok") -> 0
        r.optString("err") == REFUSED -> refusedInARow + 1
        else -> refusedInARow
    }

    /** The note shown after a refusal, by the refusals counted and whether
     *  the ADB link is there. */
    fun refusedNote(count: Int, adb: Boolean): String = when {
        !adb -> "$REFUSED. Some carriers answer only codes dialed on the phone: turn on " +
            "RELIO USSD menu in Accessibility on the Android phone (or pair Wireless debugging in " +
            "RELIO), and RELIO dials them after 2 refusals"
        count >= 2 -> "$REFUSED. Send it again: from now on RELIO dials codes on this SIM " +
            "as the phone's own dialer does and reads the answer from its screen"
        else -> "$REFUSED. If it refuses once more, RELIO dials codes on this SIM as " +
            "the phone's own dialer does"
    }

    /** Whether this send goes by the phone's own dialer */
    fun dial(refusedInARow: Int, adb: Boolean): Boolean = adb && refusedInARow >= 2

    /**
     * Same threshold as the 2 written in dial and refusedNote; change them together.
     */
    const val REFUSALS = 2
}
