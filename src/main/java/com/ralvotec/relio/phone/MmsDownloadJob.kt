package com.ralvotec.relio.phone

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

/** One pass of [MmsInbox.work] off the main thread; the pass's wait books the next one. */
class MmsDownloadJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val app = applicationContext
        PhoneState.io.execute {
            val wait = runCatching { MmsInbox.work(app) }
                .onFailure { Log.w("RelioPhone", "mms pass failed: ${it.javaClass.simpleName}") }.getOrNull()
            // Finished before the next pass is booked under the same job id.
            jobFinished(params, false)
            if (wait != null) MmsInbox.schedule(app, wait)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
