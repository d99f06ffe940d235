package app.tether.link

import java.security.PrivateKey
import java.security.Signature
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * The one path to the Keystore. Every operation runs on a single worker
 * thread and is waited for at most [deadlineMs]:
 *
 * 1. Nothing is started for a caller on the main thread.
 * 2. A call that gives no answer in time blocks all further Keystore work
 *    until it returns.
 * 3. `BackendBusy` holds everything off for [COOL_MS].
 * 4. On a risky phone each ECDH is counted against [budget] per start of the
 *    phone; the count is written before the operation runs.
 *
 * The count is stored together with the phone's start count, start time and
 * uptime, so a restart of the phone resets it.
 */
internal class KeystoreGate(
    private val store: Keys.Store,
    /** the phone's current start count, start time and uptime */
    private val boot: () -> Boot,
    /** does ECDH on this phone count against the budget? */
    private val risky: () -> Boolean,
    /** is this the main thread? the caller says it */
    private val onMain: () -> Boolean = { false },
    private val log: (String) -> Unit = {},
    /** a millisecond clock */
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    val deadlineMs: Long = DEADLINE_MS,
    val budget: Int = BUDGET,
    /** waits for the worker's result for at most the given time */
    private val waiter: Waiter = RealWaiter,
    /** lab switch: treats the budget as used up on a risky phone */
    private val spentByLab: () -> Boolean = { false },
) {
    /** the phone's start count and start time, and its uptime when read */
    data class Boot(val count: Long, val startedAtMs: Long, val uptimeMs: Long) {
        /** is this a later start of the phone than the one stored? */
        fun isNewStartAfter(storedCount: Long, storedStartedAtMs: Long, storedUptimeMs: Long) =
            uptimeMs < storedUptimeMs ||
                count != storedCount && startedAtMs - storedStartedAtMs >= storedUptimeMs
    }

    /** the single thread every Keystore operation runs on */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "relio-keystore").apply { isDaemon = true }
    }

    // thisRun counts ECDHs counted by this object; refusals counts calls turned away.
    private val thisRun = AtomicInteger()
    private val refusals = AtomicInteger()

    /** one call at a time; fair, so waiting callers go in order */
    private val turn = ReentrantLock(true)

    /** the call that gave no answer in time; guarded by [monitor] */
    private var stuck: Call? = null

    // This is the clock time at which the stuck call was marked, guarded by monitor, and is used
    // only for the log when that call returns.
    private var stuckSince = 0L

    /** after BackendBusy no Keystore work starts before this time on [clock] */
    @Volatile private var coolUntil = 0L
    // The monitor guards stuck, stuckSince and Call.finished.
    private val monitor = Any()

    val busy: Boolean get() = synchronized(monitor) { stuck != null } || clock() < coolUntil

    /** how many ECDHs have been counted in this run */
    fun opsThisRun() = thisRun.get()

    /** how many ECDHs have been counted since the phone started */
    fun opsSinceBoot() = sinceBoot(boot(), risky())

    /** is ECDH refused because the budget of this start is used up? */
    fun spent(): Boolean {
        // risky() is read once, so the check and the count agree.
        val risky = risky()
        return risky && sinceBoot(boot(), risky) >= budget
    }

    /**
     * Stores a zero count for this start when no count is stored yet, so a
     * risky phone does not treat the budget as used up.
     */
    fun seedForLab() {
        // An existing count, even a used-up one, is never overwritten.
        if (store.keys().contains(K_UPTIME)) return
        val n = boot()
        store.commit(
            mapOf(K_OPS to 0L, K_BOOT to n.count, K_BOOT_AT to n.startedAtMs, K_UPTIME to n.uptimeMs)
        )
    }

    /** "busy" while a call is stuck or after BackendBusy, "spent" when the budget is used up, else "open" */
    fun state() = when {
        // busy is tested first, so a busy gate reports "busy" even when the budget is spent.
        busy -> "busy"
        spent() -> "spent"
        else -> "open"
    }

    /** how often this run turned a call away */
    fun refusedThisRun() = refusals.get()

    fun describe(): String =
        "${opsThisRun()} this run, ${opsSinceBoot()} since the phone started" +
            (if (risky()) ", budget $budget" else "")

    /** for an ECDH: counted, and on a risky phone held to the budget */
    fun <T> ecdh(op: () -> T): T = run(counted = true, op = op)

    /** for everything else that asks the Keystore */
    fun <T> work(op: () -> T): T = run(counted = false, op = op)

    @Throws(KeystoreUnavailable::class)
    fun sign(algorithm: String, key: PrivateKey, data: ByteArray): ByteArray = work {
        // The Signature is created and used on the worker thread, inside the deadline.
        val signature = Signature.getInstance(algorithm)
        signature.initSign(key)
        try {
            signature.update(data)
            signature.sign()
        } catch (e: Throwable) {
            // sign() resets the Signature, so nothing of a failed update stays in it
            runCatching { signature.sign() }
            throw e
        }
    }

    // Every refusal, including budget and storage ones, adds to refusals.
    private fun refuse(why: String): Nothing {
        refusals.incrementAndGet()
        throw KeystoreUnavailable(why)
    }

    private fun sinceBoot(now: Boot, limited: Boolean): Int {
        // The lab switch wins before the store is read and writes nothing.
        if (limited && spentByLab()) return budget
        // With no count stored, a phone that is not risky writes nothing and counts zero.
        if (!store.keys().contains(K_UPTIME)) {
            if (!limited) return 0
            // no count stored for this start: treated as used up
            store.commit(
                mapOf(K_OPS to budget.toLong(), K_BOOT to now.count, K_BOOT_AT to now.startedAtMs, K_UPTIME to now.uptimeMs)
            )
            log("keystore: no count for this start of the phone (an older build ran before): counted as used up until the phone restarts")
            return budget
        }
        // After a new start the stored count is ignored, and the next commit overwrites it. For
        // example, a stored uptime of 500000 and a current uptime of 20000 means a new start.
        if (now.isNewStartAfter(store.long_(K_BOOT), store.long_(K_BOOT_AT), store.long_(K_UPTIME))) return 0
        // A negative stored count is read as zero.
        return store.long_(K_OPS).toInt().coerceAtLeast(0)
    }

    private fun <T> run(counted: Boolean, op: () -> T): T {
        // This is checked before the turn is taken, so the main thread never waits on the lock.
        if (onMain()) refuse("main")
        if (busy) refuse("busy")

        // wait for the turn at most as long as for a call itself
        val held = try {
            // The timed tryLock keeps the fair order. An interrupt restores the flag and refuses
            // the call as busy.
            turn.tryLock(deadlineMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (!held) refuse("busy")
        try {
            return runHeld(counted, op)
        } finally {
            turn.unlock()
        }
    }

    // The caller must hold turn.
    private fun <T> runHeld(counted: Boolean, op: () -> T): T {
        // a call may have got stuck while this one waited for the turn
        if (busy) refuse("busy")

        if (counted) {
            val n = boot()
            val limited = risky()
            // This may write a used-up count when none is stored yet.
            val sinceBoot = sinceBoot(n, limited)

            // With budget 8, a stored 7 lets the call run and writes 8; a stored 8 refuses it.
            if (limited && sinceBoot >= budget) refuse("budget")

            // written before the operation runs, so a call that never
            // returns is counted too; on a risky phone a failed write refuses
            if (!store.commit(
                    mapOf(K_OPS to (sinceBoot + 1).toLong(), K_BOOT to n.count, K_BOOT_AT to n.startedAtMs, K_UPTIME to n.uptimeMs)
                ) && limited) refuse("storage")
            // This is counted even when the write failed on a phone that is not risky.
            thisRun.incrementAndGet()
        }

        val call = Call()
        val armed = CountDownLatch(1)
        val future = worker.submit(Callable {
            // The worker counts this down when it picks the call up, so the caller may wait up to
            // twice deadlineMs in all: with the default 3000 ms, up to about 6 s.
            armed.countDown()
            val t0 = clock()
            try {
                op()
            } finally {
                // This runs in finally, so an op that throws also clears the stuck mark and lets
                // Keystore work start again.
                returned(call)
                if (counted) {
                    val took = clock() - t0
                    log("keystore: ECDH took $took ms")
                }
            }
        })
        return try {
            // the worker gets up to deadlineMs to pick the call up, then deadlineMs to answer
            armed.await(deadlineMs, TimeUnit.MILLISECONDS)
            waiter.await(future, deadlineMs)
        } catch (e: TimeoutException) {
            // the call keeps running on the worker: marked stuck, it keeps
            // all Keystore work off until it returns
            val broke = synchronized(monitor) {
                // If the call finished between the timeout and taking the monitor, it is not
                // marked stuck, but the caller is still refused with "timeout".
                if (call.finished) false else {
                    stuck = call
                    stuckSince = clock()
                    stuck != null
                }
            }
            if (broke) log("keystore: no answer in ${deadlineMs / 1000} s; no more Keystore work until that call returns")
            refuse("timeout")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            // An interrupted wait is treated like a timeout, but nothing is logged.
            synchronized(monitor) {
                if (!call.finished) {
                    stuck = call
                    stuckSince = clock()
                }
            }
            refuse("timeout")
        } catch (e: ExecutionException) {
            // The op's own exception reaches the caller unwrapped.
            val cause = e.cause ?: e
            if (saysBusy(cause)) {
                // This makes busy true for COOL_MS on clock, so every call in that time is refused
                // before it takes the turn.
                coolUntil = clock() + COOL_MS
                log("keystore: the phone's Keystore has no free operation slot; not asked again for 60 s")
                refuse("busy")
            }
            // Other failures set no cool-off, and a counted ECDH stays counted.
            throw cause
        }
    }

    /** a call ended; if it was the stuck one, Keystore work is possible again */
    private fun returned(call: Call) {
        val since = synchronized(monitor) {
            call.finished = true
            // The return leaves returned() itself, so a call that was never stuck logs nothing.
            if (stuck !== call) return

            stuck = null
            clock() - stuckSince
        }
        log("keystore: the call that gave no answer returned ${since / 1000} s later; Keystore work is possible again")
    }

    // Calls are compared by identity, so each run has its own.
    private class Call {
        var finished = false
    }

    interface Waiter {
        fun <T> await(f: Future<T>, ms: Long): T
    }

    // A TimeoutException from get starts the stuck path.
    object RealWaiter : Waiter {
        override fun <T> await(f: Future<T>, ms: Long): T = f.get(ms, TimeUnit.MILLISECONDS)
    }

    companion object {
        const val K_OPS = "ks_ops"
        const val K_BOOT = "ks_boot"
        const val K_BOOT_AT = "ks_boot_at"

        /** the uptime stored with the count, for the new-start test */
        const val K_UPTIME = "ks_uptime"

        /** counted ECDHs allowed per start of a risky phone */
        const val BUDGET = 8

        /** how long a Keystore call is waited for */
        const val DEADLINE_MS = 3_000L
        /**
         * The log text's 60 s matches this value.
         */
        const val COOL_MS = 60_000L

        /** SDK 31 and 32 without KeyMint, unless the key is known to sit in secure hardware */
        fun riskyClass(sdk: Int, keyMint: Boolean, keyInSecureHardware: Boolean? = null) =
            sdk in 31..32 && !keyMint && keyInSecureHardware != true

        /** does the exception, or one of its first eight causes, say the Keystore has no free operation slot? */
        fun saysBusy(t: Throwable?): Boolean {
            var c = t
            var depth = 0
            // At most eight throwables are checked: t itself and seven causes. The bound also ends
            // a cause chain that loops.
            while (c != null && depth++ < 8) {
                val text = "${c.javaClass.name} ${c.message.orEmpty()}"
                // Matching ignores case and looks at both the class name and the message.
                if (text.contains("BackendBusy", true) ||
                    text.contains("no operation slots", true) ||
                    text.contains("TOO_MANY_OPERATIONS", true) ||
                    text.contains("BACKEND_BUSY", true)
                ) return true
                c = c.cause
            }
            return false
        }
    }
}
