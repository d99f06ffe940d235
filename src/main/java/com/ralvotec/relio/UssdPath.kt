package com.ralvotec.relio

import org.json.JSONObject

/**
 * Pure routing for carrier codes this app can answer.
 *
 * Interactive menus require the phone-owned accessibility reader. Every other
 * code goes to the tethered caller.
 */
object UssdPath {
    enum class Way {
        /** Read the interactive carrier menu locally and return the final answer. */
        READER,
        /** Forward a non-menu code to the tethered caller's SIM. */
        TETHER,
        /** A menu was recognised but this phone has not enabled its dialog reader. */
        NEEDS_READER,
        /** A menu was recognised but the phone is locked. */
        NEEDS_UNLOCK,
    }

    /** A menu code: `*`, two or more digits, final `#`. */
    private val MENU_RE = Regex("[*][0-9]{2,}#")

    /**
     * Supplementary-service codes are `*`..`#` too, but they configure the
     * network instead of opening a menu (forwarding, caller ID, barring, call
     * waiting), so they are not treated as menus.
     */
    private val SUPPLEMENTARY_RE =
        Regex("[*](21|61|62|67|002|004|30|31|33|35|330|331|332|351|43|76|77)#")

    /**
     * Is [code] one this app answers itself? Rejects supplementary-service
     * look-alikes.
     */
    fun isMenu(code: String): Boolean =
        MENU_RE.matches(code) && !SUPPLEMENTARY_RE.matches(code)

    /**
     * Which path a code takes. A menu needs the phone-owned reader; no reader
     * means a clean refusal. With the reader enabled, a menu is read only on an
     * unlocked phone.
     */
    fun choose(code: String, readerEnabled: Boolean, locked: Boolean): Way = when {
        // matches() needs the whole code: "*123#" is a menu, "*21#" a supplementary code, and
        // "*1#" or "*123*1#" are not menus; all but the first go to TETHER.
        !isMenu(code) -> Way.TETHER
        // The reader is checked before the lock, so a locked phone without a reader is told to
        // enable the reader.
        !readerEnabled -> Way.NEEDS_READER
        locked -> Way.NEEDS_UNLOCK
        else -> Way.READER
    }

    const val ERR_NEEDS_READER = "Enable RELIO USSD menu in Accessibility settings on the Android phone to use interactive carrier menus"
    const val ERR_NEEDS_UNLOCK = "Unlock the Android phone so it can show the carrier menu"
    const val ERR_NO_MENU = "No carrier menu is open (it may have timed out)"
    const val ERR_REPLY = "A reply is digits, * or #"
    const val ERR_MENU_GONE = "The USSD menu is no longer available"
    /**
     * The stated 30 seconds matches UssdBridge.ANSWER_MS; change both together.
     */
    const val ERR_NO_ANSWER = "The carrier did not answer in 30 seconds"
    const val ERR_IN_CALL = "End the current SIM call before sending a carrier code"
    const val ERR_BUSY = "Another code is still waiting for its answer"

    /** `{"ok":false,"err":message}` — same envelope as tethered USSD errors. */
    fun error(err: String): JSONObject = JSONObject().put("ok", false).put("err", err)
}
