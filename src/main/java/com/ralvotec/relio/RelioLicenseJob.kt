package com.ralvotec.relio

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.util.concurrent.Executors

/**
 * The licence refresh, run as a JobService so that the system schedules it (and restarts
 * the process for it) even after the app process has been killed.
 *
 * A periodic job refreshes every [PERIOD_MS]; a one-off job runs soon after scheduling
 * and is the only one retried with backoff when the server can't be reached.
 */
class RelioLicenseJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val client = RelioLicenseClient(this)
        // Without a configured client and an identity there is nothing to refresh; returning false
        // ends the job at once with no work queued.
        if (!client.configured() || !client.hasIdentity()) return false

        work.execute {
            var retry = false
            try {
                client.request("status", org.json.JSONObject())
            } catch (f: RelioLicenseClient.Failure) {
                // The server answered and refused.
                Log.i(TAG, "licence refresh refused: ${f.reason}")
            } catch (e: java.io.IOException) {
                // Can't reach the server: let the system retry the one-off job with backoff.
                Log.i(TAG, "licence server unreachable: ${e.javaClass.simpleName}")
                retry = true
            } catch (e: Exception) {
                // Anything else would only throw again on a retry, so log it and finish.
                Log.w(TAG, "licence refresh failed: ${e.javaClass.simpleName}")
            }
            // Called whether the request succeeded, was refused or failed.
            RelioLicenseExtension.changed()
            // Only the one-off job is retried, from a 60 s exponential backoff. The periodic job
            // just waits for its next period.
            val reschedule = retry && params.jobId == NOW_ID
            jobFinished(params, reschedule)
        }
        // True keeps the job open while the executor runs. jobFinished on the worker thread ends
        // it.
        return true
    }

    /**
     * True asks the system to reschedule a job stopped early. The task already on the executor is
     * not interrupted.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        const val TAG = "RelioLicense"
        const val PERIODIC_ID = 18440
        const val NOW_ID = 18441
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        const val PERIOD_MS = 6L * 60 * 60 * 1000

        /** One thread, so refreshes never overlap. */
        private val work = Executors.newSingleThreadExecutor { r -> Thread(r, "license-job") }

        /**
         * Schedules the periodic and the one-off refresh jobs, or cancels both when
         * licensing isn't configured.
         */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            val client = RelioLicenseClient(ctx)

            if (!client.configured()) {
                js.cancel(PERIODIC_ID)
                js.cancel(NOW_ID)
                return
            }
            // Configured but without an identity: jobs already scheduled are left as they are.
            if (!client.hasIdentity()) return

            val component = ComponentName(ctx, RelioLicenseJob::class.java)

            runCatching {
                // Rescheduling an existing periodic job on every call would restart its period, so
                // it is only added when absent.
                if (js.getPendingJob(PERIODIC_ID) == null) {
                    js.schedule(
                        JobInfo.Builder(PERIODIC_ID, component)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setPeriodic(PERIOD_MS)
                            .setPersisted(true)
                            .build()
                    )
                }
                // Also run once, soon — don’t make a fresh install wait six hours to
                // learn the server is unreachable.
                js.schedule(
                    JobInfo.Builder(NOW_ID, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build()
                )
            }.onFailure {
                // The licence features degrade; everything else must still start.
                Log.w(TAG, "licence job not scheduled: ${it.javaClass.simpleName}")
            }
        }
    }
}
