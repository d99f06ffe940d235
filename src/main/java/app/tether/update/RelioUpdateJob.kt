package app.tether.update

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.ralvotec.relio.callsound.AudioProfilesSync

/**
 * RELIO's periodic update job.
 *
 * Each run triggers the [Updater]'s periodic check, refreshes the audio profiles on a
 * background thread, and keeps the job alive until no update round is in flight.
 */
class RelioUpdateJob : JobService() {

    /**
     * Set in onStartJob and cleared in onStopJob, possibly from different threads.
     */
    @Volatile private var watch: Watch? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onStartJob(params: JobParameters): Boolean {
        val u = try { Updater.get(this, APK_PREFIX) } catch (e: Throwable) {
            // Without an updater there is nothing to run.
            Log.w(TAG, "automatic update not started: ${e.javaClass.simpleName}")
            return false
        }
        u.onTrigger(UpdatePolicy.Trigger.PERIODIC)
        // The audio-profile refresh runs on its own daemon thread.
        val ctx = applicationContext
        val t = Thread({
            AudioProfilesSync.refresh(ctx, { u.callGoing() })
        }, "audio-profiles")
        t.isDaemon = true
        t.start()
        // The job stays held until this Watch calls jobFinished or onStopJob stops it.
        val w = Watch(u, params)
        watch = w
        // start() runs on the main looper, where the timeout and download-cap runnables also run.
        main.post { w.start() }
        // True keeps the job running after this returns, until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        watch?.stop()
        watch = null
        return false // never request a reschedule
    }

    /**
     * Ends the job once the updater is no longer busy. [HOLD_MS] is an absolute cap on
     * the hold; a download may keep it for at most [DOWNLOAD_HOLD_MS].
     */
    private inner class Watch(
        private val u: Updater,
        private val params: JobParameters,
    ) : () -> Unit {
        /**
         * Guards finish() and stop() so that two triggers (a listener call and a timer) end the
         * job only once.
         */
        private var done = false
        private val startedAt = SystemClock.elapsedRealtime()
        private val timeout = Runnable { finish() }
        /**
         * Re-checks when the download allowance ends, because no listener call may come at that
         * moment.
         */
        private val downloadCap = Runnable { invoke() }

        /**
         * Finishes the job when the updater is idle, or when it is still downloading
         * after [DOWNLOAD_HOLD_MS].
         */
        override fun invoke() {
            val moving = u.state is Updater.State.Downloading
            // Idle finishes at once. Busy but not downloading holds up to HOLD_MS. A download
            // still running at 2 minutes (DOWNLOAD_HOLD_MS) ends the hold.
            if (u.busy && (!moving || SystemClock.elapsedRealtime() - startedAt < DOWNLOAD_HOLD_MS)) return
            finish()
        }

        fun start() {
            if (done) return
            u.addListener(this)
            main.postDelayed(timeout, HOLD_MS)
            main.postDelayed(downloadCap, DOWNLOAD_HOLD_MS)
            invoke()
        }

        fun stop() {
            if (done) return
            done = true
            u.removeListener(this)
            main.removeCallbacks(timeout)
            main.removeCallbacks(downloadCap)
        }

        private fun finish() {
            if (done) return
            stop()
            // False asks for no retry of this run. A failure here is ignored because the job is
            // already stopped.
            try { this@RelioUpdateJob.jobFinished(params, false) } catch (e: Throwable) { }
        }
    }

    companion object {
        const val TAG = "RelioUpdate"

        const val APK_PREFIX = "Relio"
        const val JOB_ID = 18430

        /** Absolute limit for holding the job. */
        private const val HOLD_MS = 9 * 60_000L
        /**
         * Must stay below HOLD_MS (2 minutes against 9), or the download cap never applies.
         */
        private const val DOWNLOAD_HOLD_MS = 2 * 60_000L

        /**
         * Cancels retired and unknown jobs, then keeps the hourly network-gated update
         * job scheduled while daily checks are on.
         */
        fun schedule(ctx: Context) {
            // Without a JobScheduler, nothing is cancelled or scheduled.
            val s = ctx.getSystemService(JobScheduler::class.java) ?: return
            try {
                // A pending job is kept only if its service class is a known one and
                // its id is not a retired one.
                for (j in s.allPendingJobs) {
                    val cls = j.service.className
                    val ours = cls == RelioUpdateJob::class.java.name ||
                        cls.startsWith("app.tether.") ||
                        cls == "com.ralvotec.relio.RelioLicenseJob" ||
                        cls == "com.ralvotec.relio.RelioPushJob" ||
                        cls == "com.ralvotec.relio.CallReportJob" ||
                        cls == "com.ralvotec.relio.DiagBundleJob" ||
                        cls.startsWith("com.ralvotec.relio.phone.")
                    // A retired id is cancelled even when its service class is one we know.
                    if (j.id in OLD_JOBS || !ours) s.cancel(j.id)
                }
            } catch (e: Throwable) { }
            val u = Updater.get(ctx, APK_PREFIX)
            // With daily checks off, the periodic job is removed rather than left pending.
            if (!u.daily) {
                s.cancel(JOB_ID)
                return
            }
            // An existing job that already matches is left alone.
            val existing = try { s.getPendingJob(JOB_ID) } catch (e: Throwable) { null }
            // Interval 3,600,000 ms is one hour and flex 900,000 ms is 15 minutes. Scheduling
            // again would replace the pending job with the same id.
            if (existing != null && existing.intervalMillis == UpdatePolicy.PERIOD_MS &&
                existing.flexMillis == UpdatePolicy.FLEX_MS && existing.isPersisted
            ) return
            try {
                s.schedule(
                    JobInfo.Builder(JOB_ID, ComponentName(ctx, RelioUpdateJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(UpdatePolicy.PERIOD_MS, UpdatePolicy.FLEX_MS)
                        // Keep the job across reboots.
                        .setPersisted(true)
                        .build(),
                )
            } catch (e: Throwable) {
                Log.w(TAG, "update job not scheduled: ${e.javaClass.simpleName}")
            }
        }

        /** Retired job ids, always cancelled. */
        private val OLD_JOBS = setOf(18427, 18429)
    }
}
