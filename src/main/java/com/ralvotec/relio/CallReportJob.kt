package com.ralvotec.relio

import android.app.job.JobParameters
import android.app.job.JobService
import app.tether.TetherApp

// Drains the call report queue on a worker thread and schedules the next pass.
class CallReportJob : JobService() {

    /**
     * Written by onStopJob and read by the worker thread.
     */
    @Volatile
    private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        val app = application as? TetherApp ?: return false
        Thread({
            val pass = runCatching { RelioCallReports.drain(app) { stopped } }.getOrNull()
            // After a stop the system has already ended the job and will reschedule it, so this
            // pass neither finishes nor schedules.
            if (!stopped) {
                jobFinished(params, false)
                // A busy pass is retried after a short delay.
                if (pass != null) {
                    RelioCallReports.schedule(app, if (pass.busy) BUSY_RETRY_MS else 0L)
                }
            }
        }, "CallReportJob").start()
        return true
    }

    // The running pass sees `stopped` and yields; the job asks to be rescheduled.
    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return true
    }

    companion object {
        const val BUSY_RETRY_MS = 5 * 60 * 1000L
    }
}
