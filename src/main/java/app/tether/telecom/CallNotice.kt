package app.tether.telecom

/**
 * The call-notification policy as pure decisions, so the rules (what alerts,
 * which channel, version gating) can be tested off-device. No Android imports.
 */
object CallNotice {
    /**
     * The notification channel: `calls` for full-screen notifications,
     * `calls_quiet` otherwise.
     */
    fun channel(fullScreen: Boolean): String = if (fullScreen) "calls" else "calls_quiet"

    /**
     * Whether to alert. A ringing call alerts once per [key]; anything else
     * is posted without alerting.
     */
    fun alerts(state: String, key: String, lastAlerted: String?): Boolean =
        state == "ringing" && key != lastAlerted

    /** Use CallStyle on SDK 31+ for full-screen notifications. */
    fun usesCallStyle(sdk: Int, fullScreen: Boolean): Boolean = sdk >= 31 && fullScreen
}
