package app.tether.core.ext

import app.tether.core.Message
import org.json.JSONObject

/**
 * Echo extension: [ping] sends `{ts}`; the peer's [onMessage] answers
 * `{ts, at, via}`, and this side derives the round-trip time and clock offset
 * from its own send/receive instants.
 */
class EchoExtension(private val clock: () -> Long = System::currentTimeMillis) : TetherExtension {
    /**
     * Also the only wire type this extension receives, because types is not overridden.
     */
    override val id = "x.tether.echo"

    /** One finished round, or the peer's error reply. */
    data class Result(
        val peer: String,
        val rttMs: Long,
        val offsetMs: Long,
        val via: String,
        val bytes: Int,
        val error: String? = null,
    )

    @Volatile
    var last: Result? = null
        private set

    /** Invoked when a reply lands. */
    @Volatile
    var onResult: ((Result) -> Unit)? = null

    /** Ship a ping. Returns the request id, or null if it was not sent. An
     *  optional [data] string is echoed back by the peer. */
    fun ping(session: ExtensionSession, data: String? = null): Int? =
        session.request(id, JSONObject().put("ts", clock()).let {
            // put returns the same object, so the ping carries ts with or without data.
            data?.let { d -> it.put("data", d) } ?: it
        })

    override fun onMessage(session: ExtensionSession, message: Message) {
        val b = message.b
        when {
            // A reply to our own ping.
            message.re != null -> {
                // rttMs -1 and an empty via mark an error reply; its times are not a measurement.
                val result = if (message.t == "error") {
                    // The peer answered with an error: no round time, its code
                    // (or message) as the error.
                    Result(session.peerName, -1, 0, "", 0,
                        error = b.optString("code", b.optString("msg")))
                } else {
                    // Example: sent 1000, received 1100 gives rtt 100; a peer "at" of 5070 gives
                    // offset 5070 - 1050 = 4020, the peer clock ahead.
                    val now = clock()
                    // A reply without ts or at falls back to now, giving rtt 0 and offset 0.
                    val sent = b.optLong("ts", now)
                    // Clamped so a local clock stepped backwards mid-round never yields a negative
                    // round trip.
                    val rtt = (now - sent).coerceAtLeast(0)
                    // Offset: the peer's reply time against the midpoint of the round.
                    Result(session.peerName,
                            rtt, b.optLong("at", now) - (sent + rtt / 2),
                            b.optString("via"), b.optString("data").toByteArray().size)
                }
                // last is set before the callback, so a listener reading last sees this result.
                last = result
                onResult?.invoke(result)
            }
            // A peer's ping: answer with its ts, our clock and the transport.
            message.id != null -> {
                // A missing ts is echoed as 0.
                val ts = b.optLong("ts")
                session.reply(message, JSONObject()
                    .put("ts", ts)
                    .put("at", clock())
                    .put("via", session.transport)
                    // Echo any payload back
                    .apply { if (b.has("data")) put("data", b.optString("data")) })
            }
        }
    }
}
