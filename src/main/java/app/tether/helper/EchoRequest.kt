package app.tether.helper

import org.json.JSONObject

/**
 * One Partner Test echo on a running session: the responder hears the call's downlink, its echoes
 * and beacons go up in place of the app's frames, and its state is sent once a second until the
 * echo's cap or its end.
 */
class EchoRequest(
    val start: EchoResponder.Start,
    private val rate: Int,
    private val send: (JSONObject) -> Unit,
) {
    private val responder = EchoResponder(
        rate, start.d, start.noteMs, start.delayMs, start.okBeacon, start.unprovenBeacon, start.ack,
        start.beaconEveryMs, start.proven,
    )
    private val alphabets = listOf(start.u, start.d)
    private val began = HelperMain.monoMs()
    @Volatile private var ended = false

    /** A downlink frame at [t] (monotonic ms). */
    fun down(pcm: ShortArray, n: Int, t: Long) = responder.onDownFrame(AirFeatures.frame(t, pcm, n, rate, alphabets))

    /** The next [n] samples for the uplink. */
    fun up(n: Int, nowMs: Long): ShortArray = responder.next(n, nowMs)

    /** Sends the state; false once the cap has passed, after sending the end. */
    fun tick(nowMs: Long): Boolean {
        if (nowMs - began >= start.capMs) {
            end("done", "the echo's time is up")
            return false
        }
        send(state("running", nowMs))
        return true
    }

    fun end(state: String, why: String) {
        if (ended) return
        ended = true
        send(state(state, HelperMain.monoMs()).put("why", why))
    }

    private fun state(state: String, nowMs: Long): JSONObject =
        responder.state(nowMs).put("id", start.id).put("state", state)

    companion object {
        /** The answer to an echo that cannot run. */
        fun refused(id: Int, why: String): JSONObject = JSONObject().put("id", id).put("state", "refused").put("why", why)
    }
}
