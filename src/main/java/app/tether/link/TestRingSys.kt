package app.tether.link

import android.os.SystemClock
import app.tether.core.Message
import com.ralvotec.relio.RelioPush
import com.ralvotec.relio.RelioTestRing
import com.ralvotec.relio.callsound.CallSoundTest
import org.json.JSONObject

/** Everything the ringing test needs from the outside world, for a core with no
 *  Android in it. */
internal class TrackerSys(private val h: Hub) : RelioTestRing.Sys {
    /** Connected iPhones on a link that delivers and that take a pretend ring. */
    private fun iphones() = h.targets().filter { it.kind == "iphone" && it.isUp && !it.transport.dry && h.ringsPretend(it) }

    override fun now() = System.currentTimeMillis()
    override fun mono() = SystemClock.elapsedRealtime()
    override fun refusal(): String? {
        // the refusal text comes from the core; a failed pause lookup counts as not paused
        val busy = h.callBusy() || CallSoundTest.running()
        // Any exception from the lookup becomes false.
        val paused = runCatching { RelioPush.allPaused(h.app) }.getOrDefault(false)
        return RelioTestRing.refusal(false, busy, paused, iphones().isNotEmpty())
    }

    override fun send(body: JSONObject): Boolean {
        val ps = iphones()
        // Each phone gets its own copy of body through a string round trip, so no two messages
        // share one JSONObject.
        for (p in ps) p.sendUrgent(Message("call.state", JSONObject(body.toString())))
        // also wake each of them in the background
        h.bg { for (p in ps) runCatching { h.wake(p) } }
        // True means at least one iPhone was sent to, not that any received it.
        return ps.isNotEmpty()
    }

    override fun ping() = iphones().forEach { it.send(Message("ping", JSONObject().put("ts", System.currentTimeMillis()))) }
    /**
     * With no iPhones this is false whatever since is.
     */
    override fun heardSince(since: Long): Boolean { val it = iphones(); return it.isNotEmpty() && it.any { p -> p.lastRx >= since } }
    /**
     * refresh runs on the caller's thread. pushStatus runs in the background, and its errors are
     * dropped.
     */
    override fun changed() { h.refresh(); h.bg { runCatching { h.pushStatus() } } }
}
