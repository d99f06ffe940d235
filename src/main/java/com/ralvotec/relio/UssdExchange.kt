package com.ralvotec.relio

import org.json.JSONObject

/**
 * Mechanical state for one accessibility-backed USSD exchange.
 */
class UssdExchange {
    @Volatile var awaiting = false; private set
    @Volatile var interactive = false; private set
    @Volatile var result: JSONObject? = null; private set
    /** The window id of the dialog this exchange is reading. */
    private var lastWindow = -1
    /** Its text, so a repeated event for the same dialog is ignored. */
    private var lastMessage: String? = null
    /** Invalidates a forgotten carrier menu's expiry task (see [step]). */
    @Volatile var step = 0; private set
    /**
     * Until when (elapsed realtime) a just-closed terminal carrier message is
     * still owned by this exchange.
     */
    @Volatile var ownsTerminalUntil = 0L; private set

    /** A request is waiting for its dialog. */
    @Synchronized fun begin() {
        awaiting = true; interactive = false; result = null; step = 0
        lastWindow = -1; lastMessage = null
    }

    /**
     * The caller answers a live menu: a new request waits for the next dialog.
     * Returns false when no menu is open.
     */
    @Synchronized fun replied(): Boolean {
        if (!interactive) return false
        interactive = false; awaiting = true; result = null; step++; return true
    }

    /** Accessibility called back with one visible dialog. */
    @Synchronized fun offer(
        window: Int,
        message: String,
        menu: Boolean,
        now: Long,
    ): JSONObject? {
        // AccessibilityEvent can repeat the same dialog; only a different
        // window/message pair may claim this waiting request.
        if (!awaiting || message.isBlank()) return null
        if (window == lastWindow && message == lastMessage) return null
        lastWindow = window
        lastMessage = message

        awaiting = false
        interactive = menu
        if (!menu) ownsTerminalUntil = now + TERMINAL_MS
        result = JSONObject()
            .put("ok", true)
            .put("text", message)
            .put("session", menu)
        return result
    }

    /** Close the waiting slot without pretending a dialog arrived. */
    @Synchronized fun end() {
        awaiting = false
        interactive = false
    }

    fun ownsTerminal(now: Long): Boolean =
        !awaiting && !interactive && now < ownsTerminalUntil

    companion object {
        const val TERMINAL_MS = 5_000L
    }
}
