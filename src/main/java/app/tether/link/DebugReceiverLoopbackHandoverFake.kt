package app.tether.link

import app.tether.core.Message
import app.tether.core.SecureSession

/**
 * A fake client for the loopback handover test: an in-memory transport to the receiver, and a log
 * of the call events it hears.
 */
internal class DebugReceiverLoopbackHandoverFake(val name: String) {
    val pipe = DebugReceiver.MemoryTransport()
    lateinit var session: SecureSession
    var cid: String? = null
    val events = ArrayList<String>()

    fun send(m: Message) {
        // Messages are sealed as record 0; drain reads record 1 as audio.
        val bytes = session.seal(0, m.toJson())
        pipe.toPeer(bytes)
    }

    /** Whatever the receiver says to this client for a while. */
    fun drain(ms: Long) {
        // The loop runs on wall-clock time for the whole ms, even after the receiver goes quiet.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Null means nothing is waiting yet, so the loop sleeps 20 ms and polls again.
            val r = pipe.next(0)
            if (r == null) {
                Thread.sleep(20)
                continue
            }
            val (id, p) = session.open(r)
            when (id) {
                // A run of audio records is logged as one "audio" event, so the log shows when
                // audio flowed, not how many frames came.
                1 -> events.lastOrNull().let { if (it != "audio") events.add("audio") }
                else ->
                    Message.parse(p).let { m ->
                        when (m.t) {
                            "call.state" -> {
                                cid = m.b.optString("cid")
                                // Logged as, e.g., "state:active@desk" when the call is held
                                // elsewhere, or "state:active" when it is not.
                                events.add(
                                    "state:${m.b.optString("state")}${
                                        if (m.b.optBoolean("elsewhere")) "@" + m.b.optString("where") else ""}")
                            }
                            "audio.start", "audio.stop" -> events.add(m.t)
                        }
                    }
            }
        }
    }
}
