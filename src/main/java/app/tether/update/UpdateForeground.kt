package app.tether.update

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.tether.ui.MainActivity
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.phone.MessagesActivity
import java.lang.ref.WeakReference

/**
 * Tracks whether one of our activities is started, and which one is on top.
 */
object UpdateForeground : Application.ActivityLifecycleCallbacks {

    @Volatile private var started = 0
    /**
     * Weak, so tracking the top activity does not keep it alive.
     */
    @Volatile private var top: WeakReference<Activity>? = null

    /** True while at least one of our activities is started. */
    val inFront: Boolean get() = started > 0

    /** The top activity, unless it is finishing or destroyed. */
    fun activity(): Activity? = top?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    /** A RELIO main surface is on screen. */
    fun mainScreen(): Boolean = activity().let { it is MainActivity || it is MessagesActivity }

    /**
     * Must be registered before activities start, or the started count misses them.
     */
    fun install(app: Application) = app.registerActivityLifecycleCallbacks(this)

    override fun onActivityStarted(activity: Activity) {
        // Only the change from zero to one started activity counts as coming to the foreground.
        // Moving between our own activities does not.
        val wasHidden = started == 0
        started++
        top = WeakReference(activity)
        if (wasHidden) {
            // The app came to the foreground: tell the updater and the diagnostics.
            try { Updater.get(activity, RelioUpdateJob.APK_PREFIX).onForeground() } catch (e: Throwable) { }
            try { RelioDiagBundles.wake(activity, "RELIO was opened") } catch (e: Throwable) { }
        }
    }
    /**
     * The resumed activity is the top one, even when its start fired earlier.
     */
    override fun onActivityResumed(activity: Activity) { top = WeakReference(activity) }
    override fun onActivityStopped(activity: Activity) {
        // Never goes below zero, even for a stop whose start was not counted.
        started = (started - 1).coerceAtLeast(0)
        // Never clear over a resume that fired first — the next activity is already in front.
        if (top?.get() === activity) top = null
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
