package app.tether.update

import org.json.JSONObject

/**
 * Decision logic for the self-update coordinator. Every instant is passed in (`now`), so the
 * rules carry no clock of their own.
 */
object UpdatePolicy {

    // Minimum gaps that collapse nearby triggers into one real check; manual checks bypass cadence.
    const val OPEN_GAP_MS = 15 * 60_000L
    const val FOREGROUND_GAP_MS = 15 * 60_000L
    const val LINK_GAP_MS = 5 * 60_000L
    const val PENDING_LINK_GAP_MS = 60 * 60_000L
    const val FLEX_MS = 15 * 60_000L

    // Periodic follow-up spacing and job period.
    const val PERIODIC_GAP_MS = 10 * 60_000L
    const val PERIOD_MS = 60 * 60_000L

    // Download budgets: give up after a stall without progress or once the hard window has passed.
    const val DOWNLOAD_STALL_MS = 5 * 60_000L
    const val DOWNLOAD_MAX_MS   = 30 * 60_000L

    // Notice timing. A dismissal or a recent alert keeps the notice quiet for twelve hours.
    const val NOTICE_ALERT_GAP_MS = 12 * 60 * 60_000L
    const val QUIET_AFTER_DISMISS_MS = NOTICE_ALERT_GAP_MS

    data class NoticeRecord(val code: Long, val alertedAt: Long, val dismissedAt: Long)
    enum class Notice { NONE, SILENT, ALERT }

    // Status key and failure reason tokens.
    const val STATUS_KEY = "androidUpdate"
    const val WHY_NO_STATUS = "no-status"
    const val WHY_NO_CONFIRM = "no-confirm-intent"
    const val WHY_SESSION = "session-exception"
    private const val DETAIL_MAX = 80

    // Bare PackageInstaller failure tokens, kept verbatim when found.
    private val INSTALL_TOKEN =
        Regex("INSTALL_(FAILED|PARSE_FAILED)_[A-Z_]+")

    fun lastCheck(checkedAt: Long, readAt: Long, failedAt: Long, readCode: Long, installed: Long, checking: Boolean): LastCheck {
        // A check counts as failed when a failure was recorded, or when a later check started and
        // has not completed while no check is running now.
        val good: Long? = readAt.takeIf { it > 0 }
        // A read code of zero or less never counts as current. Equal to the installed code counts
        // as up to date.
        val currentThen = good != null && readCode in 1..installed
        // A check that started after the last successful read and is no longer running ended
        // without a read. So it counts as failed even when no failure was recorded.
        val failed = failedAt > 0 || (good != null && !checking && checkedAt > good)
        val status = when {
            failed -> Known.FAILED
            good == null -> Known.NEVER
            currentThen -> Known.UP_TO_DATE
            else -> Known.NEWER
        }
        return LastCheck(status, good, currentThen)
    }

    data class LastCheck(val known: Known, val at: Long?, val currentThen: Boolean)
    enum class Known { NEVER, UP_TO_DATE, NEWER, FAILED }

    /** Minimum spacing since the last request. Manual requests are immediate and never spaced here. */
    fun gap(trigger: Trigger, pending: Boolean = false): Long = when (trigger) {
        Trigger.MANUAL -> 0L
        Trigger.START, Trigger.FOREGROUND -> FOREGROUND_GAP_MS
        // While an update is pending, reconnects are spaced an hour apart instead of five minutes.
        Trigger.LINK_UP -> if (pending) PENDING_LINK_GAP_MS else LINK_GAP_MS
        Trigger.PERIODIC -> PERIODIC_GAP_MS
    }

    enum class Trigger { START, FOREGROUND, LINK_UP, PERIODIC, MANUAL }

    /**
     * Whether a check for [trigger] is due. A missing or future timestamp is treated as corrupt or
     * restored state and makes the check due rather than stranding future checks.
     */
    fun due(trigger: Trigger, now: Long, lastCheck: Long, pending: Boolean = false): Boolean {
        // A future stamp, for example from a clock moved back or restored data, makes the check
        // due at once.
        if (lastCheck <= 0 || lastCheck > now) return true
        return now - lastCheck >= gap(trigger, pending)
    }

    /**
     * Same version code that already failed, inside that code's retry window.
     * Future timestamps expire instead of jamming.
     */
    fun installBackedOff(code: Long, failedCode: Long, failedAt: Long, failures: Int, now: Long): Boolean {
        // With no failures the window is zero, and `within` is then never true, so nothing is
        // backed off.
        return code == failedCode && within(failedAt, now, installRetryAfter(failures))
    }
    /**
     * Keeps a cached pending prompt only while its code is strictly newer than the installed one
     * and its name is non-empty.
     */
    fun stillPending(p: Pending?, installedCode: Long): Pending? =
        p?.takeIf { it.code > installedCode && it.name.isNotEmpty() }

    /**
     * The system installer only opens while an update is pending, the app is in the foreground,
     * the screen is on and no call is active. Repeats are rate-limited, and a recent dismissal
     * keeps it closed.
     */
    fun openInstaller(
        pending: Boolean,
        foreground: Boolean,
        screen: Boolean,
        inCall: Boolean,
        now: Long,
        lastOpened: Long,
        dismissedAt: Long,
    ): Boolean =
        pending &&
            foreground &&
            screen &&
            !inCall &&
            !within(lastOpened, now, OPEN_GAP_MS) &&
            !within(dismissedAt, now, QUIET_AFTER_DISMISS_MS)

    fun notice(code: Long, now: Long, last: NoticeRecord?): Notice {
        // Any other code alerts at once, whatever was dismissed or alerted for the previous code.
        if (last == null || last.code != code) return Notice.ALERT
        // A dismissal is checked before the alert stamp, so a recent dismissal silences the notice
        // entirely.
        if (within(last.dismissedAt, now, NOTICE_ALERT_GAP_MS)) return Notice.NONE
        if (within(last.alertedAt, now, NOTICE_ALERT_GAP_MS)) return Notice.SILENT
        return Notice.ALERT
    }

    /**
     * Bare Android install tokens are returned as they are. Otherwise digits become `#`, control
     * characters are dropped and the text is capped; blank input yields null.
     */
    fun failureDetail(message: String?): String? {
        val clean = message?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        INSTALL_TOKEN.find(clean)?.let { return it.value }
        // Digits are masked before the cap. The final trim removes spaces left at the cut, and
        // text that ends up empty gives null.
        return clean.replace(Regex("""\d"""), "#").filterNot(Char::isISOControl).take(DETAIL_MAX).trim().takeIf(String::isNotEmpty)
    }

    /** Reduces an exception to a class-level `session-exception:*` token. */
    fun sessionFailure(e: Throwable): String = "$WHY_SESSION:${e.javaClass.simpleName.ifEmpty { "Exception" }}"

    /**
     * Install-token preservation; otherwise the first word, keeping only letters, digits, '-', '_'
     * and ':' before retaining a short head.
     */
    fun whyToken(detail: String?): String? =
        detail
            ?.let { INSTALL_TOKEN.find(it)?.value ?: it.split(' ').first() }
            ?.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ':' }
            ?.take(48)
            ?.takeIf { it.isNotEmpty() }

    enum class Phase { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, VERIFYING, READY, INSTALLING, FAILED }
    enum class Wire(val wire: String) { AVAILABLE("available"), DOWNLOADING("downloading"), NEEDS_APPROVAL("needsApproval"), INSTALLING("installing"), FAILED("failed") }

    data class Pending(val code: Long, val name: String, val since: Long)
    data class Report(val code: Long, val name: String, val state: Wire, val why: String? = null)

    fun report(phase: Phase, code: Long?, name: String?, pending: Pending?, why: String? = null): Report? {
        /**
         * A cached pending prompt wins unless a strictly newer code is known. It then reports
         * needsApproval and drops this phase, name and why.
         */
        if (pending != null && (code == null || code <= pending.code)) return Report(pending.code, pending.name, Wire.NEEDS_APPROVAL)
        if (code == null || name.isNullOrEmpty()) return null
        val state = when (phase) {
            Phase.AVAILABLE, Phase.READY -> Wire.AVAILABLE
            Phase.DOWNLOADING, Phase.VERIFYING -> Wire.DOWNLOADING
            Phase.INSTALLING -> Wire.INSTALLING
            Phase.FAILED -> Wire.FAILED
            // These phases have nothing to report, so the function returns null.
            Phase.IDLE, Phase.CHECKING, Phase.UP_TO_DATE -> return null
        }
        /**
         * A why token is sent only with the failed state.
         */
        return Report(code, name, state, if (state == Wire.FAILED) whyToken(why) else null)
    }

    fun json(r: Report): JSONObject = JSONObject()
        .put("version", r.code)
        .put("name", r.name.filterNot(Char::isISOControl).trim().take(NAME_MAX))
        .put("state", r.state.wire)
        .apply { if (r.why != null) put("why", r.why) }

    private const val NAME_MAX = 32

    /**
     * Counts only a positive stamp that is not in the future. For example, with a window of 15
     * minutes, 14 minutes ago is inside and 15 minutes ago is outside. Zero and future stamps fall
     * outside, so they never block anything.
     */
    private fun within(at: Long, now: Long, window: Long): Boolean = at > 0 && at <= now && now - at < window

    /** Does a failed pass start a back-off? Automatic passes yes; manual checks never. */
    fun countsForBackOff(automatic: Boolean): Boolean = automatic

    /**
     * Either budget ends the download. For example, 5 minutes without progress stops it even early
     * in the 30-minute window.
     */
    fun downloadGivesUp(sinceProgress: Long, sinceStart: Long): Boolean =
        sinceProgress >= DOWNLOAD_STALL_MS || sinceStart >= DOWNLOAD_MAX_MS

    /**
     * How soon another attempt at a version that has already failed is allowed: none without
     * failures, then one hour, six hours and a day.
     */
    fun installRetryAfter(failures: Int): Long = when {
        failures <= 0 -> 0L; failures == 1 -> 60 * 60_000L
        failures == 2 -> 6 * 60 * 60_000L; else -> 24 * 60 * 60_000L
    }
}
