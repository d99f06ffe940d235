package app.tether.link

import app.tether.core.Message
import app.tether.core.SecureSession

/**
 * In-process stand-in for one peer in the loopback rig. It seals what it sends and
 * keeps a list of the call states and audio it hears.
 */
internal class LoopbackFake(val name: String) {
    val pipe = DebugReceiver.MemoryTransport()
    lateinit var session: SecureSession
    var cid: String? = null
    val events = ArrayList<String>()

    /**
     * Messages go out sealed as kind 0 records; drain treats kind 1 as audio.
     */
    fun send(m: Message) = pipe.toPeer(session.seal(0, m.toJson()))

    /** Reads what the fake has heard for up to [ms], recording call states and audio. */
    fun drain(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            // Polls without waiting, and an empty pipe sleeps 20 ms, so the deadline is rechecked
            // without spinning.
            val rec = pipe.next(0L)
            if (rec == null) { Thread.sleep(20); continue }
            val (kind, bytes) = session.open(rec)
            // kind 1 is an audio record; a run of them is logged once
            if (kind == 1) {
                if (events.lastOrNull() != "audio") events += "audio"
                continue
            }
            val m = Message.parse(bytes)
            when (m.t) {
                "call.state" -> {
                    // Each state overwrites cid, so it holds the id from the latest state seen.
                    cid = m.b.optString("cid")
                    // The "@where" suffix is added only when elsewhere is true.
                    events += "state:" + m.b.optString("state") +
                        if (m.b.optBoolean("elsewhere")) "@" + m.b.optString("where") else ""
                }
                "audio.start", "audio.stop" -> events += m.t
            }
        }
    }
}
