package com.ralvotec.relio

import android.app.job.JobParameters
import android.app.job.JobService
import app.tether.TetherApp

// Scheduler entry point for the backlog relay. The job drains pending
// events on a worker thread until done or stopped.
class RelioPushJob : JobService() {
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        // The service instance can be reused across runs, so a stop flag left over from an earlier
        // run must not cancel this one.
        stopped = false
        val app = application as? TetherApp ?: return false
        RelioPush.open(app)
        Thread({
            // If the drain throws, this still reports more work, so the scheduler retries later.
            val more = runCatching { RelioPush.drain(app) { stopped } }
                .getOrDefault(true)
            // After onStopJob the scheduler already knows the outcome, so jobFinished is skipped.
            if (!stopped) jobFinished(params, more)
        }, "RelioPushRelay").start()
        // True means the work continues on the relay thread.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        // Ask the scheduler to run the job again later.
        return true
    }
}
