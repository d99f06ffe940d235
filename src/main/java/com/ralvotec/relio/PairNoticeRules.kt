package com.ralvotec.relio

/** The guide notice: one line about where pairing stands, and whether posting
 *  it should be quiet, alert, or be skipped. Pure: what is known goes in, the
 *  line and the decision come out. */
object PairNoticeRules {

    /** The lines the notice can show. */
    enum class Line {
        /**
         * Every line needs a case in PairNotice.text, whose when is exhaustive.
         */
        WAIT, QR, NUMBER, CHECKING, WRONG, CLOSED, NOT_FOUND, TOO_MANY, FAILED,
        PAIRED, ON, LATER, CALL, FORMAT
    }

    /** What must happen: nothing to post or change; a line to write without
     *  alerting; a line to write with an alert; the notice withdrawn. */
    enum class Post { NONE, QUIET, ALERT, REMOVE }

    /** How long a last result stays fresh. */
    const val SAY_MS = 120_000L

    /** Lines that carry no code field. */
    val NO_FIELD: Set<Line> = setOf(Line.CHECKING, Line.PAIRED, Line.ON, Line.LATER, Line.CALL)

    /** A last result counts if it is recent and no newer door press followed it. */
    private fun fresh(lastAt: Long, doorAt: Long, now: Long): Boolean =
        lastAt > 0 && now - lastAt in 0 until SAY_MS && (doorAt == 0L || doorAt <= lastAt)

    /** The line for the current pairing state. */
    fun line(state: String, qrOpen: Boolean, tooMany: Boolean, last: String,
             why: String, lastAt: Long, doorAt: Long, now: Long): Line = when (state) {
        "connecting", "starting" ->
            if (fresh(lastAt, doorAt, now) && last == "paired-no-connect") Line.LATER
            else Line.PAIRED
        "ready" -> Line.ON
        "checking" -> Line.CHECKING
        "in-call" -> Line.CALL
        else -> when {
            // Too many attempts outranks any fresh result.
            tooMany -> Line.TOO_MANY
            // Fresh example: lastAt 100_000 and now 150_000 is 50_000 ms old, within SAY_MS; a
            // door press at 110_000 makes it stale.
            fresh(lastAt, doorAt, now) && last == "paired-no-connect" -> Line.LATER
            // A wrong code while still asking for the number says WRONG; otherwise the window has
            // closed.
            fresh(lastAt, doorAt, now) && last == "wrong-code" ->
                if (state == "number") Line.WRONG else Line.CLOSED
            fresh(lastAt, doorAt, now) && last == "no-service" ->
                if (why == "closed") Line.CLOSED else Line.NOT_FOUND
            fresh(lastAt, doorAt, now) && (last == "failed" || last == "timeout") ->
                Line.FAILED
            state == "number" -> Line.NUMBER
            qrOpen && state == "pair" -> Line.QR
            else -> Line.WAIT
        }
    }

    /** What to do with the line just learned. */
    fun post(line: Line, was: Line?, shown: Boolean, started: Boolean,
             here: Boolean, quiet: Boolean, doorNew: Boolean,
             swiped: Boolean, setUp: Boolean): Post {
        // ON never alerts and is never removed; it only rewrites a notice already shown.
        if (line == Line.ON) return if (shown && was != Line.ON) Post.QUIET else Post.NONE
        // A quiet event withdraws the notice instead of rewriting it.
        if (quiet) return if (shown) Post.REMOVE else Post.NONE
        // A new door press asking for the number alerts, unless setup is done
        // and the guide was not started.
        if (line == Line.NUMBER && doorNew) {
            // After setup, a door press alerts only once the guide was started.
            if (!started && setUp) return Post.NONE
            return Post.ALERT
        }
        // Nothing is posted until the guide starts or a notice is already up.
        if (!started && !shown) return Post.NONE
        // A dismissed notice stays away.
        if (swiped && !shown) return Post.NONE
        // A first post alerts only when the event came from the system.
        if (!shown) return if (here) Post.ALERT else Post.QUIET
        // The same line again changes nothing here; PairNotice still rewrites it if the text
        // changed.
        if (line == was) return Post.NONE
        // Failures alert; any other change is rewritten quietly.
        if (line == Line.WRONG || line == Line.NOT_FOUND || line == Line.CLOSED ||
            line == Line.FAILED || line == Line.TOO_MANY) return Post.ALERT
        return Post.QUIET
    }
}
