package com.ralvotec.relio

import android.app.job.JobParameters
import android.app.job.JobService
import app.tether.TetherApp

/**
 * Drains the queued diagnostic bundles on a background thread and schedules the next run.
 */
class DiagBundleJob : JobService() {
    @Volatile private var stopped = false
    @Volatile private var run = 0

    override fun onStartJob(params: JobParameters): Boolean {
        // Reset on each start, so a stop from an earlier run does not end this one at once.
        stopped = false
        val gen = ++run
        // Returning false ends the job now, with no thread started.
        val app = application as? TetherApp ?: return false
        // Off the main thread: the drain may block.
        Thread({
            val pass = runCatching { RelioDiagBundles.drain(app) { stopped || run != gen } }.getOrNull()
            // After a stop the system reschedules the job. Otherwise: a failed pass retries in a
            // minute, a busy one in two, a finished one with no delay.
            if (!stopped && run == gen) {
                // false: the next run comes from schedule below, not from a system retry.
                jobFinished(params, false)
                RelioDiagBundles.schedule(app, when {
                    pass == null -> 60_000L
                    pass.busy -> 120_000L
                    else -> 0L
                })
            }
        }, "DiagBundleJob").apply { priority = Thread.MIN_PRIORITY }.start()
        // true keeps the job running until jobFinished is called from the thread.
        return true
    }

    // Tells the drain to stop and asks the system to reschedule the job.
    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return true
    }
}
