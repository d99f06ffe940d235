package app.tether.helper

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Lightweight manual system capture: raw dumps -> filter -> paged JSON.
 * Serves getprop/audio/audio_policy/audio_flinger/telecom/
 * telephony.registry/thermal plus a windowed logcat and the last lines of
 * tether-helper.log, sent verbatim.
 */
@Suppress("TooManyFunctions")
object DiagCapture {

    val SECTIONS = listOf("props", "audio", "policy", "flinger", "telecom", "registry", "thermal")
    const val BUDGET_MS = 30_000L
    private const val MAX_HELPER_LINES = 400
    private const val MAX_LINES = 4000
    private const val HELPER_LOG = "/data/local/tmp/tether-helper.log"

    /** Cancellation hooks threaded through every shell step: the call gate
     *  is rechecked between sections and inside process waits, where
     *  Process.destroyForcibly aborts the in-flight shell immediately. */
    class Aborted : RuntimeException("a call started")
    private class Run(val busy: () -> Boolean, val deadline: Long) {
        fun check() {
            if (busy()) throw Aborted()
        }
        fun left(): Long = deadline - System.currentTimeMillis()
    }

    // Single-entry cache of the paged frame: follow-up pages serve the
    // first page's dump, not re-shell a different system state.
    @Volatile
    private var cached: Pair<String, List<String>>? = null

    /**
     * Synchronized like page(), so a drop waits for any capture in progress and then clears what
     * it stored.
     */
    @Synchronized
    fun drop() {
        cached = null
    }

    @Synchronized
    fun page(req: JSONObject, own: JSONObject?, busy: () -> Boolean = { false }): JSONObject {
        if (busy()) {
            cached = null
            throw Aborted()
        }
        // A case that is not exactly 32 lowercase hex characters becomes the empty string before
        // any cache lookup.
        val case = req.optString("case").takeIf { it.matches(Regex("^[0-9a-f]{32}$")) } ?: ""
        val want = req.optInt("page", 0).coerceAtLeast(0)
        // Follow-up pages of the same case reuse its first build.
        val hit = cached
        val pages =
            if (hit != null && hit.first == case && want > 0) {
                hit.second
            } else {
                try {
                    // The cache is written only after a build finishes; an aborted or failed build
                    // leaves nothing stored.
                    DiagFilter.pages(build(req, own, Run(busy, System.currentTimeMillis() + BUDGET_MS)).toString())
                        .also { cached = case to it }
                } catch (a: Aborted) {
                    cached = null
                    throw a
                }
            }
        if (busy()) {
            // Never retain a frame built while a call raced the final seal.
            cached = null
            throw Aborted()
        }
        // A page past the end reports the last index but empty data: with 3 pages, page 5 gives
        // n=2, of=3, data "".
        val n = want.coerceAtMost(pages.size - 1)
        return JSONObject()
            .put("case", case)
            .put("n", n)
            .put("of", pages.size)
            .put("data", if (want < pages.size) pages[n] else "")
    }

    // nice 10: a capture must not compete with a live call for CPU.
    private fun sh(cmd: String, timeoutSec: Long = 8, r: Run): String {
        r.check()
        // Commands that already start with "nice " are run as given, so they are not niced twice.
        val niced = if (cmd.startsWith("nice ")) cmd else "nice -n 10 $cmd"
        val p = ProcessBuilder("sh", "-c", niced).redirectErrorStream(true).start()
        // Drain CONCURRENTLY with the deadline-bounded wait: a sequential
        // readText() blocks until EOF, so a child daemonized into the pipe
        // would hang the paged capture past the wall-clock budget.
        val out = StringBuilder()
        val t =
            Thread {
                // The 4,000,000-char cap is checked before each append, so output can pass it by
                // one line; later lines are read and discarded so the child never blocks on a full
                // pipe.
                runCatching { p.inputStream.bufferedReader().forEachLine { l -> synchronized(out) { if (out.length < 4_000_000) out.append(l).append('\n') } } }
            }.apply { isDaemon = true; start() }
        // Bounded by the per-command timeout AND the whole-request budget;
        // the wait polls every 250ms so a pending call aborts it promptly.
        val deadline = minOf(System.currentTimeMillis() + timeoutSec * 1000, r.deadline)
        var ok = false
        while (!ok) {
            ok = p.waitFor(250, TimeUnit.MILLISECONDS)
            if (!ok && r.busy()) {
                p.destroyForcibly()
                throw Aborted()
            }
            if (!ok && System.currentTimeMillis() >= deadline) {
                p.destroyForcibly()
                synchronized(out) { out.append("(timed out)\n") }
                break
            }
        }
        // The reader gets at most 1 s more, so output can be cut short after a kill.
        t.join(1000)
        return synchronized(out) { out.toString() }
    }

    private fun build(req: JSONObject, own: JSONObject?, r: Run): JSONObject {
        val arr = req.optJSONArray("sections")
        val selected =
            if (arr != null) (0 until arr.length()).map { arr.optString(it) }.toSet() else SECTIONS.toSet()
        val zero = req.optJSONObject("zero")
        // Capture zero in wall-clock millis (request's epochMs, else now);
        // audio/policy/telecom/logcat timestamps are made relative to it.
        val zeroEpochMs = zero?.optLong("epochMs", 0)?.takeIf { it > 0 } ?: System.currentTimeMillis()
        val result =
            JSONObject()
                .put("v", 1)
                .put("helper", JSONObject().put("version", 3).put("uid", android.os.Process.myUid()).put("sdk", Build.VERSION.SDK_INT))
        own?.let { result.put("own", it) }
        fun section(name: String, body: () -> Any?) {
            if (name !in selected) return
            r.check()
            // A selected section that runs out of budget still appears, holding a "time limit"
            // error rather than missing.
            if (r.left() <= 0) {
                result.put(name, JSONObject().put("error", "time limit"))
                return
            }
            result.put(
                name,
                try {
                    body()
                } catch (a: Aborted) {
                    throw a
                } catch (e: Exception) {
                    JSONObject().put("error", CallAudio.describe(e))
                },
            )
        }
        section("props") { DiagFilter.props(sh("getprop", r = r)) }
        section("audio") { JSONArray(DiagFilter.audio(sh("dumpsys audio", r = r).lines()).map { DiagFilter.relativeClock(it, zeroEpochMs) }) }
        section("policy") { JSONArray(DiagFilter.policy(sh("dumpsys media.audio_policy", r = r).lines()).map { DiagFilter.relativeClock(it, zeroEpochMs) }) }
        section("flinger") { DiagFilter.flinger(sh("dumpsys media.audio_flinger", r = r)) }
        section("telecom") { JSONArray(DiagFilter.telecom(sh("dumpsys telecom", r = r), zeroMs = zeroEpochMs)) }
        // Registration/modem state around the test.
        section("registry") { DiagFilter.registry(sh("dumpsys telephony.registry", r = r)) }
        // Thermal state.
        section("thermal") { DiagFilter.thermal(sh("dumpsys thermalservice", r = r)) }

        // Helper log, verbatim, capped to the last 400 lines; an unreadable
        // or missing file yields an empty list.
        val helperLog =
            runCatching { File(HELPER_LOG).readLines().takeLast(MAX_HELPER_LINES) }
                .getOrElse { emptyList() }
        // The helper log is included whatever sections were selected.
        result.put("helperLog", JSONArray(helperLog))

        // Logcat windows are requested from the client; none requested
        // means no logcat section.
        val logReq = req.optJSONObject("logcat")
        val windows = DiagFilter.windows(logReq)
        r.check()
        // Logcat is skipped unless more than 2 s of budget remain.
        if (windows.isNotEmpty() && r.left() > 2000) {
            // Example: maxLines 10000 becomes 4000, 0 becomes 1, and an absent value gives 2500.
            val cap = logReq?.optInt("maxLines", 2500)?.coerceIn(1, MAX_LINES) ?: 2500
            result.put(
                "logcat",
                try {
                    val selfPids =
                        setOf(android.os.Process.myPid()) + (
                            logReq?.optJSONArray("selfPids")?.let { a ->
                                (0 until a.length()).map { a.optInt(it) }
                            } ?: emptyList()
                        )
                    val pids =
                        DiagFilter.pids(sh("ps -A -o PID,NAME", r = r), selfPids)
                    // Read from the earliest window start to now.
                    val startMs = windows.minOf { it.from }
                    // Window starts are millis; 12345 becomes "12.345". Locale.ROOT keeps the
                    // ASCII period on any device locale.
                    val since = String.format(java.util.Locale.ROOT, "%d.%03d", startMs / 1000, startMs % 1000)
                    var logcat =
                        sh("logcat -d -b main,system,crash -v threadtime -v epoch -T $since", timeoutSec = 20, r = r)
                    // No epoch lines from -T: fall back to one bounded -t
                    // capture while budget remains.
                    if (!DiagFilter.hasEpochLines(logcat) && r.left() > 2000) {
                        logcat =
                            sh("logcat -d -b main,system,crash -v threadtime -v epoch -t 20000", timeoutSec = 20, r = r)
                    }
                    r.check()
                    DiagFilter.windowsJson(windows, DiagFilter.logcat(logcat.lineSequence(), pids, windows, zeroEpochMs, cap), zeroEpochMs)
                } catch (a: Aborted) {
                    throw a
                } catch (e: Exception) {
                    JSONArray().put(JSONObject().put("error", CallAudio.describe(e)))
                },
            )
        }
        // Refuse the result if a call raced the build.
        r.check()
        return result
    }
}
