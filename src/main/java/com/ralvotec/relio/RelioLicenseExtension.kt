package com.ralvotec.relio

import android.content.Context
import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Answers [ID] requests with the app's paired license summary. The summary is cached for
 * [TTL_MS]; when it carries a `checkAfter`, one re-check is scheduled just past it, capped
 * at [MAX_RECHECK_S].
 */
class RelioLicenseExtension(private val summary: () -> JSONObject?) : TetherExtension {
    override val id: String = ID
    @Volatile private var host: ExtensionHost? = null
    /**
     * Only read and written inside the synchronized current().
     */
    private var recheck: ScheduledFuture<*>? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "license").apply { isDaemon = true }
    }
    @Volatile private var cached: JSONObject? = null
    @Volatile private var cachedAt = 0L

    override fun start(host: ExtensionHost) {
        this.host = host
        // changed() reaches only the most recently started instance.
        running = this
    }

    override fun stop() {
        // An older instance stopping does not clear a newer one.
        if (running === this) running = null
        host = null
        // After shutdown, schedule() throws. The runCatching in current() absorbs that, so no
        // re-check is set.
        timer.shutdownNow()
    }

    override fun status(): JSONObject? = current()

    override fun onMessage(session: ExtensionSession, message: Message) {
        // Only requests of type ID that carry an id get a reply.
        if (message.t != ID || message.id == null) return
        val reply = current() ?: JSONObject().put("state", "unconfigured")
        session.reply(message, reply)
    }

    /** drop the cache and emit a status event. */
    fun refresh() {
        // A zero cachedAt forces the next current() to rebuild the summary.
        cachedAt = 0L
        host?.statusChanged()
    }

    @Synchronized
    private fun current(): JSONObject? {
        val now = System.currentTimeMillis()
        if (cachedAt != 0L && now - cachedAt < TTL_MS) return cached
        // A throwing summary counts as absent, so the reply becomes "unconfigured".
        val paired = runCatching { summary() }.getOrNull()
        cached = paired?.let { OfflineLicenseStore.paired(it) }
        cachedAt = now
        // replace any pending re-check with one just past the summary's checkAfter.
        recheck?.cancel(false)
        val after = paired?.optLong("checkAfter", 0L) ?: 0L
        if (after > 0) recheck = runCatching {
            // checkAfter is in seconds. For example, 100 schedules a re-check at 101 s, and 30000
            // is capped at 21600 s.
            timer.schedule({ refresh() }, minOf(after + 1, MAX_RECHECK_S), TimeUnit.SECONDS)
        }.getOrNull()
        return cached
    }

    companion object {
        /** extension id and message type. */
        const val ID = "x.com.ralvotec.relio.license"

        /** how long a computed summary is reused. */
        private const val TTL_MS = 60_000L

        /** upper bound, in seconds, for the self-scheduled re-check. */
        private const val MAX_RECHECK_S = 6 * 3600L

        @Volatile var running: RelioLicenseExtension? = null
            private set

        fun forApp(context: Context): RelioLicenseExtension {
            // The client is created only when the summary is first requested.
            val client by lazy { RelioLicenseClient(context.applicationContext) }
            return RelioLicenseExtension {
                // only a configured client reports a cached summary.
                if (client.configured()) client.cachedSummary(true) else null
            }
        }

        /** asks the running extension to drop its cache and report a new status. */
        @JvmStatic fun changed() {
            running?.refresh()
        }
    }
}
