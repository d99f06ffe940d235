package com.ralvotec.relio

import android.app.KeyguardManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.util.Log
import app.tether.TetherApp
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs one USSD code as a request/response exchange: the code is placed
 * through telecom, and the accessibility reader hands the carrier's dialogs
 * back here through [current].
 */
class UssdBridge(private val app: TetherApp) {
    /** The state of the current exchange. */
    val exchange = UssdExchange()

    // Keeps the screen on while a carrier menu is open.
    private var screen: PowerManager.WakeLock? = null

    @Synchronized
    private fun holdScreen(on: Boolean) {
        // Drops any previous lock first, so at most one screen lock is ever held.
        screen?.takeIf { it.isHeld }?.let { runCatching { it.release() } }
        screen = null
        if (!on) return
        // SCREEN_DIM is deprecated but still one call for "keep this screen
        // on". The lease is the backstop: the lock cannot outlive [HOLD_MS].
        @Suppress("DEPRECATION")
        screen = runCatching {
            app.getSystemService(PowerManager::class.java)!!
                .newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "relio:ussd-menu",
                ).apply {
                    // Not reference counted: a single release always drops it.
                    setReferenceCounted(false)
                    // Timed acquire: the system releases it after HOLD_MS even if no exit path
                    // does.
                    acquire(HOLD_MS)
                }
        }.onFailure {
            Log.w(TAG, "screen hold for the carrier menu not taken (${it.javaClass.simpleName})")
        }.getOrNull()
    }

    /** Is the reader service currently connected/enabled? */
    fun readerEnabled(): Boolean = UssdAccessibility.enabled(app)

    /** Is the keyguard showing? */
    fun locked(): Boolean =
        app.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    /** Any phone call in progress? A code can't be sent mid-conversation. */
    private fun inCall(): Boolean = runCatching {
        // Either signal counts as a call; if the query throws, the device is treated as not in a
        // call.
        app.getSystemService(TelecomManager::class.java)!!.isInCall ||
            app.getSystemService(AudioManager::class.java)!!.mode == AudioManager.MODE_IN_CALL
    }.getOrDefault(false)

    /**
     * Dial a code on the selected SIM and return the carrier's reply.
     * Blocks the caller up to [ANSWER_MS].
     */
    fun dial(code: String, sub: Int?): JSONObject {
        // Refused before any menu is closed or any state is touched.
        if (inCall()) return UssdPath.error(UssdPath.ERR_IN_CALL)

        // A fresh code, a fresh screen hold: anything still held from a
        // previous exchange is over.
        holdScreen(false)
        // Close any menu still open from a previous code first, so it can
        // neither absorb this code's reply nor swallow the user's Back, and
        // give it a moment to go.
        val closed = onMain {
            // If there is no terminal message to close, an empty reply releases an open menu; a
            // missing service yields false.
            UssdAccessibility.current?.let { svc -> svc.closeTerminalMenu() || svc.respond("") } == true
        }
        // Waits only when something was actually closed.
        if (closed) SystemClock.sleep(500)

        // Must come before placeCall, or a fast dialog would find nothing awaiting and be dropped.
        exchange.begin()
        return try {
            val tm = app.getSystemService(TelecomManager::class.java)!!
            val uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, code, null)
            val extras = Bundle()
            // Without an account for sub, no handle is added and telecom chooses the account.
            app.sims.accountFor(sub)?.let {
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
            }
            tm.placeCall(uri, extras)
            answer()
        } catch (t: Throwable) {
            // Ends the exchange so a dialog arriving later cannot claim this failed request.
            exchange.end()
            holdScreen(false)
            UssdPath.error(t.message ?: t.javaClass.simpleName)
        }
    }

    /**
     * Answer the CURRENT menu with [text] (digits, `*`, `#` or `+`, up to 40
     * characters) and return the carrier's next reply.
     */
    fun reply(text: String): JSONObject {
        // 1 to 40 characters, each a digit, *, # or +.
        if (!Regex("^[0-9*#+]{1,40}$").matches(text)) return UssdPath.error(UssdPath.ERR_REPLY)
        // Stops the pending expiry task from closing the menu while this reply is in flight.
        cancelExpiry()
        // Also marks the exchange awaiting and bumps step, so any expiry scheduled for the old
        // menu does nothing.
        if (!exchange.replied()) {
            // Nothing is open to answer: say what is true rather than retry blind.
            holdScreen(false)
            return UssdPath.error(UssdPath.ERR_NO_MENU)
        }
        // A null or vanished service counts as not sent.
        val sent = onMain { UssdAccessibility.current?.respond(text) == true }
        if (!sent) {
            exchange.end()
            holdScreen(false)
            return UssdPath.error(UssdPath.ERR_MENU_GONE)
        }
        return answer()
    }

    /**
     * Drop any open session and stop waiting on the caller.
     */
    fun cancel() {
        cancelExpiry()
        holdScreen(false)
        // Read before end() clears both flags.
        val hadDialog = exchange.interactive || exchange.awaiting
        exchange.end()
        // Unpark the waiting request: this session is over.
        answer?.countDown()
        // An empty reply releases the carrier's menu session
        // (see UssdAccessibility.respond).
        if (hadDialog) {
            // Posted without waiting, so cancel never blocks on the main thread.
            main.post { UssdAccessibility.current?.respond("") }
        }
    }

    /** Service sink: a USSD dialog event. Returns true if it answered the waiting request. */
    fun dialog(window: Int, message: String, menu: Boolean): Boolean {
        // Null means a duplicate, a blank message or nothing awaiting; the parked request keeps
        // waiting.
        exchange.offer(window, message, menu, SystemClock.elapsedRealtime())
            ?: return false
        answer?.countDown()
        return true
    }

    /** Is a request still waiting for its dialog? */
    fun awaitingDialog(): Boolean = exchange.awaiting

    /**
     * Does this exchange still own a just-closed terminal carrier message?
     */
    fun ownsTerminalDialog(): Boolean =
        exchange.ownsTerminal(SystemClock.elapsedRealtime())

    @Volatile private var answer: CountDownLatch? = null
    @Volatile private var expiry: Runnable? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * The most recently constructed bridge replaces any earlier one as the signal target.
     */
    init { current = this }

    /**
     * Block one request until the next dialog arrives or [ANSWER_MS] passes.
     */
    private fun answer(): JSONObject {
        val latch = CountDownLatch(1)
        // Published so dialog() and cancel() can wake this particular wait.
        answer = latch
        val deadline = SystemClock.elapsedRealtime() + ANSWER_MS
        // Rechecks awaiting each pass: the latch may be released by cancel(), and otherwise wakes
        // every POLL_MS, about 120 passes before the 30 s deadline.
        while (exchange.awaiting && SystemClock.elapsedRealtime() < deadline) {
            // Look at menu repaints while this request is parked.
            main.post { if (exchange.awaiting) UssdAccessibility.current?.inspectMenu() }
            latch.await(POLL_MS, TimeUnit.MILLISECONDS)
        }
        // Cleared so a late countDown has no wait to release.
        answer = null
        val result = exchange.result
        // A result with nothing awaiting means a dialog arrived; after cancel() the result is null
        // and this branch is skipped.
        if (result != null && !exchange.awaiting) {
            // Keep the screen on while a menu is open for the reply.
            holdScreen(result.optBoolean("session") && exchange.interactive)
            // An open menu is closed if nobody answers it within [MENU_MS].
            if (result.optBoolean("session")) scheduleExpiry()
            // Metadata only: the reply text is never logged.
            Log.i(TAG, "ussd reader -> session=${result.optBoolean("session")}")
            // A copy, so the caller cannot change exchange.result.
            return JSONObject(result.toString())
        }
        // Still awaiting here means the deadline passed; otherwise the exchange was ended
        // elsewhere.
        val timedOut = exchange.awaiting
        exchange.end()
        holdScreen(false)
        return UssdPath.error(if (timedOut) UssdPath.ERR_NO_ANSWER else UssdPath.ERR_MENU_GONE)
    }

    /** Close a forgotten carrier menu instead of leaving it open. */
    private fun scheduleExpiry() {
        cancelExpiry()
        // Captured now; replied() bumps step, so a menu that was answered is left alone by this
        // task.
        val menuStep = exchange.step
        val task = Runnable {
            if (exchange.interactive && exchange.step == menuStep) {
                // Still the same unanswered menu: end it and release the session.
                exchange.end()
                holdScreen(false)
                UssdAccessibility.current?.respond("")
            }
        }
        expiry = task
        main.postDelayed(task, MENU_MS)
    }

    private fun cancelExpiry() {
        expiry?.let { main.removeCallbacks(it) }
        expiry = null
    }

    /** Runs [block] on the main thread and waits up to five seconds for its result. */
    private fun <T : Any> onMain(block: () -> T): T {
        // Already on the main thread: run directly, since posting and waiting would block the
        // thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        var out: Result<T>? = null
        main.post {
            // A failure in [block] is rethrown on the calling thread below.
            out = runCatching(block)
            latch.countDown()
        }
        // After five seconds without a result this throws, but the posted block may still run
        // later.
        latch.await(5, TimeUnit.SECONDS)
        // No result within the wait: the UI thread is busy.
        return out?.getOrThrow() ?: error("main thread busy")
    }

    companion object {
        const val TAG = "RelioUSSD"
        /**
         * Longest block while waiting for a carrier dialog. Carrier processing
         * can take several seconds; keep the socket bounded.
         */
        const val ANSWER_MS = 30_000L
        /**
         * How long an open menu waits for a reply before it is closed.
         */
        const val MENU_MS = 60_000L
        /**
         * Longest the screen is held on for a menu the user is reading. Every
         * exit path releases the lock, so this is only the backstop.
         */
        const val HOLD_MS = 90_000L
        private const val POLL_MS = 250L

        /** Live bridge the accessibility service signals into (process-local). */
        @Volatile var current: UssdBridge? = null
    }
}
