package app.tether.audio

import org.json.JSONObject

/**
 * How long a link's call-audio frames waited in its send queue, and how many were dropped
 * instead: for a full queue or for waiting too long.
 */
class QueueDelay {
    private var written = 0L
    private var totalMs = 0.0
    private var maxMs = 0.0
    private var overflow = 0L
    private var late = 0L

    @Synchronized fun droppedOverflow() { overflow++ }

    @Synchronized fun droppedLate() { late++ }

    /** A frame went out after [ms] in the queue. */
    @Synchronized fun written(ms: Double) {
        written++
        totalMs += ms
        if (ms > maxMs) maxMs = ms
    }

    @Synchronized fun json(): JSONObject = JSONObject()
        .put("written", written)
        .put("meanMs", if (written > 0) totalMs / written else 0.0)
        .put("maxMs", maxMs)
        .put("droppedOverflow", overflow)
        .put("droppedLate", late)
}
