/*
 * Runs the app's own update cycle as a state machine: a check reads a signed feed document on a
 * single background thread, a download fetches the APK through DownloadManager and verifies its
 * size, SHA-256 and signer, and an install writes it into a PackageInstaller session whose outcome
 * comes back through awaitingApproval and installFinished. Every state change goes through set,
 * which notifies listeners on the main thread, while timing decisions (when a check is due, when
 * to reopen a prompt, how long to back off) are left to UpdatePolicy. A call or carrier menu holds
 * any step: hold and withdraw schedule resumeAfterCall, which polls until callGoing is false and
 * then picks up the held work. Preference records for pending approval, notices, dismissals and
 * install failures carry these decisions across restarts.
 */
package app.tether.update

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telecom.TelecomManager
import app.tether.R
import app.tether.TetherApp
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.UssdActivity
import com.ralvotec.relio.callsound.CallSoundTest
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Built only through get with the application context, so one instance owns the state, listeners,
 * worker thread and call polling for the whole process.
 */
class Updater private constructor(
    private val ctx: Context,
    private val apkPrefix: String,
) {
    /**
     * Normal path: Idle → Checking → Available, UpToDate or Failed; Available → Downloading →
     * Verifying → Ready; Ready → Installing, which falls back to Ready when the prompt is aborted
     * or a session waits for approval, or moves to Failed.
     */
    sealed interface State {
        data object Idle : State

        data object Checking : State

        data object UpToDate : State

        data class Available(val release: Release) : State

        /**
         * percent stays within 0..99 while bytes arrive; reaching the file moves straight on to
         * Verifying.
         */
        data class Downloading(
            val release: Release,
            val percent: Int,
        ) : State

        data class Verifying(val release: Release) : State

        data class Ready(
            val release: Release,
            val file: File,
        ) : State

        data class Installing(
            val release: Release,
            val file: File,
        ) : State

        /**
         * Only the error kind is kept here; for install failures the version and detail sit in
         * lastFailure, which report reads.
         */
        data class Failed(val kind: UpdateError.Kind) : State
    }

    /**
     * NEED_INSTALL_PERMISSION pairs with installPermissionIntent; IN_CALL is returned in place of
     * starting a download or install while the caller reports a call.
     */
    enum class Tap { DONE, NEED_INSTALL_PERMISSION, IN_CALL }

    /**
     * Volatile because the worker thread writes it through set during download and install while
     * the main thread reads it.
     */
    @Volatile var state: State = State.Idle
        private set

    /**
     * Results of background work, listener callbacks and the call polling all run on this
     * main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One daemon thread runs checks, downloads and install sessions strictly one after another in
     * submission order.
     */
    private val work = Executors.newSingleThreadExecutor { r ->
        Thread(r, "app-update").apply { isDaemon = true }
    }
    /**
     * Copy-on-write, so listeners may be added or removed while notifyChanged iterates over them.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val prefs = RelioState.prefs(ctx, "app_update")

    /**
     * Id of the session created by the most recent install, -1 when none; ours accepts callbacks
     * carrying it.
     */
    @Volatile private var session = -1
    /**
     * Sessions this instance abandoned; ours and awaitingApproval ignore any late callback for
     * them.
     */
    private val abandoned = ConcurrentHashMap.newKeySet<Int>()

    /**
     * True for the whole of an automatic run, so busy stays true between its steps; endAuto clears
     * it.
     */
    @Volatile private var autoRun = false
    /**
     * Set when an automatic download or install was put off because of a call; resumeAfterCall
     * continues it.
     */
    @Volatile private var heldForCall = false
    /**
     * Set when a due check was put off because of a call; resumeAfterCall runs the check first.
     */
    @Volatile private var checkHeld = false
    /**
     * Set when a waiting approval was withdrawn for a call; it also stops withdraw from repeating
     * itself.
     */
    @Volatile private var noticeHeld = false
    /**
     * Whether the latest install was automatic; installFinished passes it on so failures after a
     * manual tap do not count toward back-off.
     */
    @Volatile private var sessionAutomatic = true
    /**
     * Version code, version name and failure detail of the last failed install; cleared when a new
     * install starts.
     */
    @Volatile private var lastFailure: Triple<Long, String, String>? = null

    /**
     * The session waiting for the user to confirm, with its confirm intent; cleared when that
     * session finishes, is withdrawn, or a new install abandons older sessions.
     */
    @Volatile
    private var approval: Approval? = null
    /**
     * Set by a manual install so the next awaiting opens the prompt under the manual rules;
     * consumed after one use.
     */
    @Volatile private var openNow = false

    /**
     * Name of the newest release a check found above the installed version, kept across restarts.
     */
    val seenName: String?
        get() = prefs.getString(KEY_SEEN_NAME, null)

    /**
     * Gives UpdatePolicy the last attempt time, last successful read, last read failure, the code
     * read and the installed code, plus whether a check is running now.
     */
    val lastCheck: UpdatePolicy.LastCheck
        get() = UpdatePolicy.lastCheck(
            long(KEY_CHECKED),
            long(KEY_READ_AT),
            long(KEY_READ_FAILED_AT),
            long(KEY_READ_CODE),
            installedCode(),
            state == State.Checking,
        )

    /**
     * While true, triggered and resumeAfterCall start nothing new, so automatic work never
     * overlaps a step already on the worker thread.
     */
    val busy: Boolean
        get() = autoRun || state.let {
            it == State.Checking || it is State.Downloading ||
                it is State.Verifying || it is State.Installing
        }

    /**
     * Automatic updates switch, on by default; turning it off drops the pending approval record
     * and its notice, and every change reschedules RelioUpdateJob.
     */
    var daily: Boolean
        get() = prefs.getBoolean(KEY_DAILY, true)
        set(on) {
            prefs.edit().putBoolean(KEY_DAILY, on).apply()
            if (!on) clearPending()
            notifyChanged()
            RelioUpdateJob.schedule(ctx)
        }

    init {
        // The legacy key is simply removed; nothing reads it.
        if (prefs.contains(LEGACY_LAST)) prefs.edit().remove(LEGACY_LAST).apply()
        // Removes leftover pending keys whenever pendingRecord no longer accepts them, for
        // instance when the name is missing.
        if (pendingRecord() == null) clearPending()
        // Notice and failure records for versions already installed are dropped at start.
        pruneRecords()
        // The listener posts to main because callChanged works with the handler and state;
        // runCatching keeps a failing registration from breaking construction.
        runCatching { CallRegistry.addListener { main.post { callChanged() } } }
    }

    fun addListener(l: () -> Unit) = listeners.add(l)

    fun removeListener(l: () -> Unit) = listeners.remove(l)

    fun maybeCheckDaily() = onTrigger(UpdatePolicy.Trigger.FOREGROUND)

    fun onTrigger(trigger: UpdatePolicy.Trigger) {
        // Posting moves the decision onto the main thread whatever thread the trigger came from.
        main.post { triggered(trigger) }
    }

    /**
     * Order matters: a due check during a call is held to run afterwards; a due check otherwise
     * starts an automatic run; when nothing is due but an earlier step was held for a call and an
     * update is Available or Ready, that step resumes.
     */
    private fun triggered(trigger: UpdatePolicy.Trigger) {
        if (!daily || busy) return
        val s = state
        val due = UpdatePolicy.due(
            trigger, System.currentTimeMillis(),
            long(KEY_CHECKED),
            pendingRecord() != null,
        )
        when {
            due && callGoing() -> hold(checkAfter = true)
            due -> runAutomatically(check = true)
            heldForCall && (s is State.Available || s is State.Ready) -> runAutomatically()
        }
    }

    /**
     * A prompt already waiting is reopened under the automatic rules first, but only when its code
     * is at least the pending record's code; the usual trigger then follows.
     */
    internal fun onForeground() {
        main.post {
            val held = if (daily) pendingRecord() else null
            val a = approval
            if (held != null && a != null && a.code >= held.code) open(a, manual = false)
            triggered(UpdatePolicy.Trigger.FOREGROUND)
        }
    }

    /**
     * Needs daily on and no step running; autoRun is set before delegating so busy holds true
     * across the asynchronous steps.
     */
    fun runAutomatically(check: Boolean = false) {
        if (!daily) return
        val s = state
        if (s == State.Checking || s is State.Downloading ||
            s is State.Verifying || s is State.Installing
        ) return
        autoRun = true
        // A Ready state is passed as fallback so a failed check still lets the verified file be
        // installed.
        if (check) return check(quiet = true, fallback = s as? State.Ready)
        // Without a check the run continues from the current state; any other state falls back to
        // a quiet check.
        when (s) {
            is State.Available -> download(s.release)
            is State.Ready -> autoInstall(s)
            else -> check(quiet = true)
        }
    }

    /**
     * Notifies only when the flag was actually set, so repeated calls cost nothing.
     */
    private fun endAuto() {
        if (!autoRun) return
        autoRun = false
        notifyChanged()
    }

    /**
     * The state must still be this same Ready value and the file must exist; a call holds the
     * install; an approval already open for this version is shown again instead of starting a new
     * session; waits blocks for back-off or notice policy; otherwise the install runs without user
     * action where the platform allows.
     */
    private fun autoInstall(ready: State.Ready) {
        if (state != ready || !ready.file.isFile) return endAuto()
        if (callGoing()) {
            hold(checkAfter = false)
            return endAuto()
        }
        heldForCall = false
        val a = approval
        when {
            a != null && a.code == ready.release.versionCode -> {
                endAuto()
                awaiting(a)
            }
            waits(ready.release.versionCode) -> endAuto()
            else -> install(ready, automatic = true)
        }
    }

    /**
     * Handles the user's tap: Available downloads, Ready installs or reopens an open prompt, Idle,
     * UpToDate or Failed start a visible check, and states with work running ignore the tap.
     */
    fun tap(activity: Activity, inCall: Boolean): Tap = when (val s = state) {
        is State.Available -> when {
            inCall -> Tap.IN_CALL
            else -> download(s.release).let { Tap.DONE }
        }
        is State.Ready -> when {
            // With the verified file gone, a fresh check starts again from the feed.
            !s.file.isFile -> check().let { Tap.DONE }
            inCall -> Tap.IN_CALL
            !activity.packageManager.canRequestPackageInstalls() -> Tap.NEED_INSTALL_PERMISSION
            else -> {
                val a = approval
                // If open refuses (app not in front, or a call), a new install session replaces
                // the old one, since install abandons older sessions.
                if (a != null && a.code == s.release.versionCode && open(a, manual = true)) {
                    Tap.DONE
                } else {
                    install(s)
                    Tap.DONE
                }
            }
        }
        State.Idle, State.UpToDate, is State.Failed -> check().let { Tap.DONE }
        else -> Tap.DONE
    }

    /**
     * Opens the system screen where the user allows this package to install APKs.
     */
    fun installPermissionIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${ctx.packageName}"),
    )

    /**
     * Sets Checking and stamps KEY_CHECKED on the calling thread before any network work, so a
     * failed attempt still counts for scheduling; the result is handled on main by checked.
     */
    fun check(quiet: Boolean = false, fallback: State.Ready? = null) {
        set(State.Checking)
        prefs.edit().putLong(KEY_CHECKED, System.currentTimeMillis()).apply()
        work.execute {
            val next = try {
                val json = try {
                    JSONObject(
                        Net.text(
                            RelioFeed.FEED_URL,
                            "application/json",
                            RelioFeed.MAX_MANIFEST,
                        ),
                    )
                } catch (e: Exception) {
                    // Fetch and parse failures both become NETWORK.
                    throw UpdateError(UpdateError.Kind.NETWORK, e)
                }
                val code = Verify.installedCode(ctx)
                val relio = try {
                    // A document that fails verification against the installed signer and code is
                    // reported as NO_APK.
                    RelioFeed.verifyDocument(json, RelioFeed.installedSigner(ctx), code)
                } catch (e: Exception) {
                    throw UpdateError(UpdateError.Kind.NO_APK, e)
                }
                // Marks a successful read and clears any earlier read failure, for lastCheck.
                prefs.edit()
                    .putLong(KEY_READ_AT, System.currentTimeMillis())
                    .putLong(KEY_READ_CODE, relio.versionCode)
                    .remove(KEY_READ_FAILED_AT)
                    .apply()
                // Only a strictly higher code is an update: feed 140 with installed 139 gives
                // Available, feed 139 gives UpToDate.
                if (relio.versionCode > code) {
                    prefs.edit()
                        .putLong(KEY_SEEN_CODE, relio.versionCode)
                        .putString(KEY_SEEN_NAME, relio.name)
                        .apply()
                    State.Available(relio.release())
                } else {
                    State.UpToDate
                }
            } catch (e: UpdateError) {
                State.Failed(e.kind)
            } catch (_: Exception) {
                // Any other unexpected error is reported as a network failure.
                State.Failed(UpdateError.Kind.NETWORK)
            }
            main.post { checked(next, quiet, fallback) }
        }
    }

    /**
     * Runs on main once a check finishes; a failure is stamped even when the result is then
     * discarded because state already left Checking.
     */
    private fun checked(next: State, quiet: Boolean, fallback: State.Ready?) {
        val failed = next is State.Failed
        if (failed) {
            prefs.edit().putLong(KEY_READ_FAILED_AT, System.currentTimeMillis()).apply()
        }
        if (state != State.Checking) return endAuto()
        // An up-to-date result also drops any stale pending approval record and its notice.
        if (next == State.UpToDate) clearPending()
        // When the check fails but a verified file is at hand, state returns to Ready and an
        // automatic run goes on to install it.
        if (failed && fallback != null) {
            set(fallback)
            if (autoRun) autoInstall(fallback)
            return
        }
        // During an automatic run: if the fresh entry matches the verified file and a prompt for
        // it is open, that prompt is shown again; if policy says to wait, the verified file or the
        // new entry is kept without downloading; otherwise the download starts.
        if (next is State.Available && autoRun) {
            val verified = fallback?.takeIf {
                sameEntry(it.release, next.release) && it.file.isFile
            }
            val held = approval
            if (verified != null && held != null && held.code == next.release.versionCode) {
                set(verified)
                endAuto()
                awaiting(held)
                return
            }
            if (waits(next.release.versionCode)) {
                set(verified ?: next)
                endAuto()
                return
            }
            download(next.release)
            return
        }
        set(if (quiet && (failed || next == State.UpToDate)) State.Idle else next)
        endAuto()
    }

    /**
     * A call at the start holds the download; otherwise verification runs on the worker in this
     * order: length, SHA-256, Verify.apk, then the pinned signer.
     */
    private fun download(release: Release) {
        if (callGoing()) return held(release)
        heldForCall = false
        set(State.Downloading(release, 0))
        work.execute {
            val result = try {
                val apk = fetch(release)
                set(State.Verifying(release))
                // A size mismatch is reported as a checksum failure.
                if (apk.length() != release.apkBytes) throw UpdateError(UpdateError.Kind.CHECKSUM)
                // Without a hash in the entry, the sums file is fetched and the line for apkName
                // is used; no such line gives NO_APK.
                val sha = release.sha256 ?: run {
                    val sums = try {
                        Net.text(release.sumsUrl, "application/octet-stream", 64 * 1024)
                    } catch (e: IOException) {
                        throw UpdateError(UpdateError.Kind.NETWORK, e)
                    }
                    Release.sumFor(sums, release.apkName)
                        ?: throw UpdateError(UpdateError.Kind.NO_APK)
                }
                if (Verify.sha256(apk) != sha) throw UpdateError(UpdateError.Kind.CHECKSUM)
                Verify.apk(ctx, apk, release)
                try {
                    RelioFeed.requirePinnedSigner(ctx, apk)
                } catch (e: Exception) {
                    throw UpdateError(UpdateError.Kind.OTHER_KEY, e)
                }
                State.Ready(release, apk)
            } catch (_: HeldForCall) {
                State.Available(release)
            } catch (e: UpdateError) {
                // Every file in the folder is deleted on failure, so reusable never picks up a
                // rejected APK.
                folder()?.listFiles()?.forEach { it.delete() }
                State.Failed(e.kind)
            } catch (e: Exception) {
                folder()?.listFiles()?.forEach { it.delete() }
                State.Failed(UpdateError.Kind.DOWNLOAD)
            }
            main.post { downloaded(result) }
        }
    }

    /**
     * Runs on main with the worker's result; a Ready result during an automatic run goes straight
     * on to install.
     */
    private fun downloaded(result: State) {
        if (result is State.Available) return held(result.release)
        if (result is State.Ready && autoRun) {
            set(result)
            autoInstall(result)
            return
        }
        set(result)
        endAuto()
    }

    /**
     * Keeps the release Available and flags it so resumeAfterCall restarts the download after the
     * call.
     */
    private fun held(release: Release) {
        set(State.Available(release))
        hold(checkAfter = false)
        endAuto()
    }

    /**
     * Signal thrown from fetch to download when a call starts; it is not an error.
     */
    private class HeldForCall : Exception()

    /**
     * Reuses a complete file only when the entry carries a hash, and download still verifies it;
     * otherwise it clears the folder, queues a DownloadManager request into the app's external
     * files directory and polls once a second until success, failure, a call or the give-up rule.
     */
    private fun fetch(release: Release): File {
        val dir = folder() ?: throw UpdateError(UpdateError.Kind.DOWNLOAD)
        reusable(dir, release)?.let { found ->
            dir.listFiles()?.filter { it != found }?.forEach { it.delete() }
            return found
        }
        dir.listFiles()?.forEach { it.delete() }
        val mgr = ctx.getSystemService(DownloadManager::class.java)!!
        val id = mgr.enqueue(
            DownloadManager.Request(Uri.parse(release.apkUrl))
                .setTitle(ctx.getString(R.string.update_download_title, release.version))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE,
                )
                .setDestinationInExternalFilesDir(ctx, DIR, release.apkName),
        )
        /**
         * uptimeMillis keeps counting the same way when the wall clock is changed.
         */
        val started = SystemClock.uptimeMillis()
        var lastBytes = -1L
        var lastProgress = started
        while (true) {
            // Sleeping here blocks the only worker thread, so no check or install can run while a
            // download is in progress.
            Thread.sleep(1_000L)
            if (callGoing()) {
                runCatching { mgr.remove(id) }
                throw HeldForCall()
            }
            mgr.query(DownloadManager.Query().setFilterById(id)).use { c ->
                if (!c.moveToFirst()) throw UpdateError(UpdateError.Kind.DOWNLOAD)
                val st = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytes = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                when (st) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val file = File(dir, release.apkName)
                        if (file.isFile) return file
                        throw UpdateError(UpdateError.Kind.DOWNLOAD)
                    }
                    DownloadManager.STATUS_FAILED -> {
                        mgr.remove(id)
                        throw UpdateError(UpdateError.Kind.DOWNLOAD)
                    }
                    else -> {
                        val now = SystemClock.uptimeMillis()
                        // The stall timer restarts only when the byte count moves: started at 0 s,
                        // last change at 40 s, now 100 s gives stalled 60 s and total 100 s for
                        // downloadGivesUp.
                        if (bytes != lastBytes) {
                            lastBytes = bytes
                            lastProgress = now
                        }
                        val stalled = now - lastProgress
                        val total = now - started
                        if (UpdatePolicy.downloadGivesUp(stalled, total)) {
                            runCatching { mgr.remove(id) }
                            LinkLog.add(
                                "update: download of ${release.version} stopped " +
                                    "(no progress for ${stalled / 1000} s, " +
                                    "${total / 1000} s in all); the next check tries again",
                            )
                            throw UpdateError(UpdateError.Kind.DOWNLOAD)
                        }
                        set(
                            State.Downloading(
                                release,
                                (bytes * 100 / release.apkBytes).toInt().coerceIn(0, 99),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Entries without sha256 are always downloaded again; with a hash, a file of the exact
     * published size is reused.
     */
    private fun reusable(dir: File, release: Release): File? {
        release.sha256 ?: return null
        val f = File(dir, release.apkName)
        return f.takeIf { it.isFile && it.length() == release.apkBytes }
    }

    /**
     * Two entries match only if both carry the same non-null hash; checked uses this to decide
     * whether the verified file can stand for the freshly read entry.
     */
    private fun sameEntry(a: Release, b: Release): Boolean =
        a.versionCode == b.versionCode &&
            a.version == b.version &&
            a.apkName == b.apkName &&
            a.apkUrl == b.apkUrl &&
            a.apkBytes == b.apkBytes &&
            a.sha256 != null &&
            a.sha256 == b.sha256

    /**
     * Any active call, running call sound test, hub audio or USSD session, recent USSD screen or
     * system in-call state counts; a lookup that throws, for example a SecurityException from
     * TelecomManager, counts as no call.
     */
    internal fun callGoing(): Boolean =
        CallRegistry.active().isNotEmpty() ||
            CallSoundTest.running() ||
            runCatching {
                (ctx.applicationContext as? TetherApp)?.hub?.let {
                    it.audio.running || it.ussdGoing()
                } == true
            }.getOrElse { false } ||
            UssdActivity.recent() ||
            runCatching {
                ctx.getSystemService(TelecomManager::class.java)?.isInCall == true
            }.getOrElse { false }

    /**
     * Clears autoRun because Installing now makes busy true; a manual install opens the prompt at
     * once and clears any earlier dismissal.
     */
    private fun install(ready: State.Ready, automatic: Boolean = false) {
        autoRun = false
        openNow = !automatic
        sessionAutomatic = automatic
        lastFailure = null
        if (!automatic) {
            if (prefs.contains(KEY_DISMISSED_AT)) {
                prefs.edit().remove(KEY_DISMISSED_AT).apply()
            }
        }
        set(State.Installing(ready.release, ready.file))
        work.execute {
            try {
                val installer = ctx.packageManager.packageInstaller
                // Older sessions of this app are abandoned before a new one is created, so at most
                // one session of ours is live.
                abandonOlder(installer)
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                )
                params.setAppPackageName(ctx.packageName)
                params.setSize(ready.file.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and above an automatic install asks for no user action, while
                    // a manual one always asks for confirmation.
                    params.setRequireUserAction(
                        if (automatic) {
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        } else {
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                        },
                    )
                }
                val s = installer.createSession(params)
                // Recorded before writing so ours accepts callbacks for this session.
                session = s
                installer.openSession(s).use { sess ->
                    sess.openWrite("base.apk", 0, ready.file.length()).use { out ->
                        ready.file.inputStream().use { it.copyTo(out) }
                        // fsync makes sure the copied bytes are on disk before commit.
                        sess.fsync(out)
                    }
                    // A call that started while the APK was copied cancels the session; the id is
                    // marked abandoned first so its late callback is ignored, and state returns to
                    // Ready to be held.
                    if (callGoing()) {
                        abandoned.add(s)
                        sess.abandon()
                        LinkLog.add(
                            "update: not installed now, a call or carrier menu started " +
                                "while it was being prepared; tried again after it",
                        )
                        set(State.Ready(ready.release, ready.file))
                        main.post { hold(checkAfter = false) }
                        return@execute
                    }
                    // The session id as request code gives each session its own PendingIntent; on
                    // Android 12 and above it must be mutable so the installer can add its status
                    // extras.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    val pi = PendingIntent.getBroadcast(
                        ctx,
                        s,
                        Intent(ctx, InstallReceiver::class.java),
                        flags,
                    )
                    sess.commit(pi.intentSender)
                }
            } catch (e: Exception) {
                // Failures while creating or committing the session become Failed(INSTALL), with
                // the detail kept for report and the back-off recorded on main.
                val failed = UpdatePolicy.sessionFailure(e)
                lastFailure = Triple(ready.release.versionCode, ready.release.version, failed)
                set(State.Failed(UpdateError.Kind.INSTALL))
                main.post {
                    recordFailure(ready.release.versionCode, PackageInstaller.STATUS_FAILURE, failed, automatic)
                }
            }
        }
    }

    /**
     * Abandons every session of this app, including those that report no package name, and forgets
     * the current session and any waiting approval.
     */
    private fun abandonOlder(installer: PackageInstaller) {
        approval = null
        session = -1
        val mine = runCatching { installer.mySessions }.getOrDefault(emptyList())
        for (info in mine) {
            val pkg = info.appPackageName
            if (pkg != null && pkg != ctx.packageName) continue
            abandoned.add(info.sessionId)
            runCatching { installer.abandonSession(info.sessionId) }
        }
    }

    /**
     * Negative ids are accepted; otherwise only the current session or the waiting approval's
     * session counts, and abandoned ones never do.
     */
    private fun ours(sessionId: Int): Boolean {
        if (sessionId in abandoned) return false
        if (sessionId < 0 || sessionId == session) return true
        if (sessionId == approval?.session) return true
        return false
    }

    /**
     * Called when a session waits for the user's confirmation; from Installing it returns to Ready
     * and takes the release's code, otherwise the code comes from the pending record or the last
     * seen code and name, e.g. seen 140 gives an approval for 140.
     */
    internal fun awaitingApproval(sessionId: Int, confirm: Intent) {
        if (sessionId in abandoned) return
        val fromState = (state as? State.Installing)?.takeIf { ours(sessionId) }
        val found = if (fromState != null) {
            set(State.Ready(fromState.release, fromState.file))
            Approval(
                session = sessionId,
                confirm = confirm,
                code = fromState.release.versionCode,
                name = fromState.release.version,
            )
        } else {
            val record = pendingRecord()
            Approval(
                session = sessionId,
                confirm = confirm,
                code = record?.code ?: prefs.getLong(KEY_SEEN_CODE, 0L),
                name = record?.name ?: prefs.getString(KEY_SEEN_NAME, null).orEmpty(),
            )
        }
        approval = found
        // Only versions above the installed one are persisted as pending, so the prompt can be
        // offered again after a restart.
        if (found.code > installedCode()) recordPending(found.code, found.name)
        awaiting(found)
    }

    /**
     * A call withdraws the prompt; otherwise the confirm screen is opened if allowed, a notice of
     * the policy's kind is posted, and it alerts only when ALERT was chosen and the screen did not
     * open.
     */
    private fun awaiting(approval: Approval) {
        if (callGoing()) {
            withdraw()
            return
        }
        val brought = open(approval, manual = openNow)
        openNow = false
        val now = System.currentTimeMillis()
        val kind = UpdatePolicy.notice(approval.code, now, noticeRecord())
        if (kind != UpdatePolicy.Notice.NONE) {
            UpdateNotice.post(
                ctx,
                approval.confirm,
                approval.name,
                kind == UpdatePolicy.Notice.ALERT && !brought,
            )
        }
        // Either opening the prompt or alerting stamps the alert time used by UpdatePolicy.notice.
        if (brought || kind == UpdatePolicy.Notice.ALERT) recordAlert(approval.code, now)
    }

    /**
     * Manual opens need only the app in front and no call; automatic opens go through UpdatePolicy
     * with the last open time and the dismissal time for this code.
     */
    private fun open(a: Approval, manual: Boolean): Boolean {
        val now = System.currentTimeMillis()
        val shown = UpdateForeground.inFront
        if (manual) {
            if (!shown || callGoing()) return false
        } else {
            val decided = UpdatePolicy.openInstaller(
                true, shown,
                UpdateForeground.mainScreen(),
                callGoing(), now,
                long(KEY_OPENED_AT),
                dismissedAt(a.code),
            )
            if (!decided) return false
        }
        val on = UpdateForeground.activity()
        val opened = runCatching {
            (on ?: ctx).startActivity(Intent(a.confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        // The inner apply is Kotlin's scope function on the editor; the trailing apply() commits
        // it, and a manual open also clears the dismissal.
        if (opened) prefs.edit().putLong(KEY_OPENED_AT, now).apply {
            if (manual) remove(KEY_DISMISSED_AT)
        }.apply()
        return opened
    }

    /**
     * Code and name come first from the current state, then from the approval for this same
     * session, then from the pending record.
     */
    internal fun installFinished(sessionId: Int, status: Int, detail: String? = null) {
        if (!ours(sessionId)) return
        // The user backed out of the system install prompt.
        val aborted = status == PackageInstaller.STATUS_FAILURE_ABORTED
        val current = state
        val releaseNow = (current as? State.Installing)?.release
            ?: (current as? State.Ready)?.release
        val code = releaseNow?.versionCode
            ?: approval?.takeIf { it.session == sessionId }?.code
            ?: pendingRecord()?.code
        val name = releaseNow?.version
            ?: approval?.takeIf { it.session == sessionId }?.name
            ?: pendingRecord()?.name
        if (sessionId >= 0 && sessionId == approval?.session) approval = null
        UpdateNotice.cancel(ctx)
        if (aborted) {
            // An abort counts as a dismissal for notice policy and keeps the pending record.
            if (code != null) recordDismissed(code)
        } else {
            // Any other status ends the pending approval and counts as a failure, toward back-off
            // only if the install was automatic.
            clearPending()
            if (code != null) {
                recordFailure(code, status, detail, sessionAutomatic)
            }
            if (code != null && name != null) {
                lastFailure = Triple(code, name, detail ?: "status-$status")
            }
        }
        val s = state
        // Installing returns to Ready on abort so the same file can be tried again; otherwise it
        // fails, and a Ready state fails too unless the prompt was aborted.
        if (s is State.Installing) {
            set(if (aborted) State.Ready(s.release, s.file) else State.Failed(UpdateError.Kind.INSTALL))
        } else if (s is State.Ready && !aborted) {
            set(State.Failed(UpdateError.Kind.INSTALL))
        }
    }

    /**
     * Sets the matching flag and schedules the resume poll only if none is queued, so repeated
     * holds do not stack callbacks.
     */
    private fun hold(checkAfter: Boolean) {
        if (checkAfter) checkHeld = true else heldForCall = true
        if (!main.hasCallbacks(resumeAfterCall)) {
            main.postDelayed(resumeAfterCall, CALL_POLL_MS)
        }
    }

    /**
     * Each call change withdraws a waiting prompt if a call is on, and moves the next resume check
     * to 10 s after the change instead of the 30 s poll.
     */
    private fun callChanged() {
        if (callGoing()) withdraw()
        main.removeCallbacks(resumeAfterCall)
        main.postDelayed(resumeAfterCall, AFTER_CALL_MS)
    }

    /**
     * Does nothing when no prompt is open and it was already withdrawn or nothing is pending;
     * while Installing only the held session is abandoned, otherwise every session of this app is.
     */
    private fun withdraw() {
        val held = approval
        if (held == null && (noticeHeld || pendingRecord() == null)) return
        UpdateNotice.cancel(ctx)
        approval = null
        val installer = ctx.packageManager.packageInstaller
        if (state is State.Installing) {
            if (held != null) {
                abandoned.add(held.session)
                runCatching { installer.abandonSession(held.session) }
            }
        } else {
            val mine = runCatching { installer.mySessions }.getOrDefault(emptyList())
            for (info in mine) {
                val pkg = info.appPackageName
                if (pkg != null && pkg != ctx.packageName) continue
                abandoned.add(info.sessionId)
                runCatching { installer.abandonSession(info.sessionId) }
            }
        }
        noticeHeld = true
        // A Ready update is also flagged so the install starts over after the call.
        if (state is State.Ready) heldForCall = true
        if (!main.hasCallbacks(resumeAfterCall)) {
            main.postDelayed(resumeAfterCall, CALL_POLL_MS)
        }
    }

    /**
     * Runs on main; does nothing when nothing is held, polls again every 30 s while a call lasts,
     * then runs a held check first, else resumes an Available or Ready update, else checks if a
     * withdrawn prompt left a check due.
     */
    private val resumeAfterCall = object : Runnable {
        override fun run() {
            if (!heldForCall && !checkHeld && !noticeHeld) return
            if (callGoing()) {
                main.postDelayed(this, CALL_POLL_MS)
                return
            }
            val wasCheck = checkHeld
            val wasNotice = noticeHeld
            // The check and notice flags are cleared before the daily and busy test, so held work
            // is dropped when automatic updates are off or a step is already running.
            checkHeld = false
            noticeHeld = false
            if (!daily || busy) return
            val s = state
            when {
                wasCheck -> runAutomatically(check = true)
                s is State.Available || s is State.Ready -> runAutomatically()
                wasNotice && UpdatePolicy.due(
                    UpdatePolicy.Trigger.FOREGROUND,
                    System.currentTimeMillis(),
                    long(KEY_CHECKED),
                ) -> runAutomatically(check = true)
            }
        }
    }

    /**
     * The dismissal goes to the open approval's code, or the pending code when no approval is
     * open; with neither, nothing is recorded.
     */
    internal fun noticeDismissed() {
        val code = approval?.code ?: pendingRecord()?.code ?: return
        recordDismissed(code)
    }

    /**
     * No stored code, or zero, means no notice has been recorded.
     */
    private fun noticeRecord(): UpdatePolicy.NoticeRecord? {
        val code = long(KEY_NOTICE_CODE).takeIf { it > 0 } ?: return null
        return UpdatePolicy.NoticeRecord(
            code,
            long(KEY_NOTICE_AT),
            long(KEY_DISMISSED_AT),
        )
    }

    /**
     * A dismissal counts only for the version it was recorded for; any other code sees 0.
     */
    private fun dismissedAt(code: Long): Long =
        noticeRecord()?.takeIf { it.code == code }?.dismissedAt ?: 0L

    /**
     * Moving to a new code also removes the old dismissal so it cannot hold back the newer
     * version.
     */
    private fun recordAlert(code: Long, now: Long) {
        val edit = prefs.edit().putLong(KEY_NOTICE_AT, now)
        if (long(KEY_NOTICE_CODE) != code) {
            edit.putLong(KEY_NOTICE_CODE, code).remove(KEY_DISMISSED_AT)
        }
        edit.apply()
    }

    /**
     * For a code not seen before the notice time is stamped as well, starting a fresh record.
     */
    private fun recordDismissed(code: Long) {
        val now = System.currentTimeMillis()
        val edit = prefs.edit().putLong(KEY_DISMISSED_AT, now)
        if (long(KEY_NOTICE_CODE) != code) {
            edit.putLong(KEY_NOTICE_CODE, code).putLong(KEY_NOTICE_AT, now)
        }
        edit.apply()
    }

    /**
     * Failures after a manual tap are only logged; automatic ones count in a row per version code.
     */
    private fun recordFailure(
        code: Long,
        status: Int,
        message: String? = null,
        automatic: Boolean = true,
    ) {
        val detail = message?.let { ", $it" }.orEmpty()
        val label = "status $status$detail"
        if (!UpdatePolicy.countsForBackOff(automatic)) {
            LinkLog.add(
                "update: Android did not install version $code ($label) after a tap on Install " +
                    "Now; automatic installs of it are not held back for it",
            )
            return
        }
        val sameVersion = long(KEY_FAILED_CODE) == code
        // A second failure of code 140 right after a first gives count 2; any other code starts
        // again at 1.
        val count = (if (sameVersion) int(KEY_FAILED_COUNT) else 0) + 1
        prefs.edit()
            .putLong(KEY_FAILED_CODE, code)
            .putInt(KEY_FAILED_STATUS, status)
            .putLong(KEY_FAILED_AT, System.currentTimeMillis())
            .putInt(KEY_FAILED_COUNT, count)
            .apply()
        // installRetryAfter is in milliseconds; dividing by 3,600,000 logs whole hours, truncated.
        LinkLog.add(
            "update: Android did not install version $code ($label, $count in a row); " +
                "automatic installs of it wait ${UpdatePolicy.installRetryAfter(count) / 3_600_000} h",
        )
    }

    /**
     * True when the back-off for earlier failures of this code is still running or the notice
     * policy would give no notice now.
     */
    private fun waits(code: Long): Boolean {
        val now = System.currentTimeMillis()
        if (UpdatePolicy.installBackedOff(
                code,
                long(KEY_FAILED_CODE),
                long(KEY_FAILED_AT),
                int(KEY_FAILED_COUNT),
                now,
            )
        ) {
            return true
        }
        return UpdatePolicy.notice(code, now, noticeRecord()) == UpdatePolicy.Notice.NONE
    }

    /**
     * Notice and failure records for codes at or below the installed one are dropped together,
     * with one write only if anything changed.
     */
    private fun pruneRecords() {
        val installed = installedCode()
        var changed = false
        val edit = prefs.edit()
        if (prefs.contains(KEY_NOTICE_CODE) && long(KEY_NOTICE_CODE) <= installed) {
            edit.remove(KEY_NOTICE_CODE).remove(KEY_NOTICE_AT).remove(KEY_DISMISSED_AT).also {
                changed = true
            }
        }
        if (prefs.contains(KEY_FAILED_CODE) && long(KEY_FAILED_CODE) <= installed) {
            edit
                .remove(KEY_FAILED_CODE)
                .remove(KEY_FAILED_STATUS)
                .remove(KEY_FAILED_AT)
                .remove(KEY_FAILED_COUNT)
                .also { changed = true }
        }
        if (changed) edit.apply()
    }

    // Reads a stored number, 0 when it is missing or of another type.
    private fun long(key: String): Long =
        runCatching { prefs.getLong(key, 0L) }.getOrDefault(0L)

    /**
     * Same fallback as long: a missing key or a value stored with another type reads as 0.
     */
    private fun int(key: String): Int =
        runCatching { prefs.getInt(key, 0) }.getOrDefault(0)

    /**
     * A record needs a stored name; UpdatePolicy.stillPending then decides against the installed
     * code whether it still applies.
     */
    private fun pendingRecord(): UpdatePolicy.Pending? {
        val name = runCatching { prefs.getString(KEY_PENDING_NAME, null) }.getOrNull() ?: return null
        val record = UpdatePolicy.Pending(
            long(KEY_PENDING_CODE),
            name,
            long(KEY_PENDING_SINCE),
        )
        return UpdatePolicy.stillPending(record, installedCode())
    }

    /**
     * Writes nothing when code and name match, so the original since time is kept.
     */
    private fun recordPending(code: Long, name: String) {
        val existing = pendingRecord()
        if (existing != null && existing.code == code && existing.name == name) return
        prefs.edit()
            .putLong(KEY_PENDING_CODE, code)
            .putString(KEY_PENDING_NAME, name)
            .putLong(KEY_PENDING_SINCE, System.currentTimeMillis())
            .apply()
        notifyChanged()
    }

    /**
     * Listeners are notified only when keys were present, but the notice is always cancelled.
     */
    private fun clearPending() {
        val had = prefs.contains(KEY_PENDING_CODE) || prefs.contains(KEY_PENDING_NAME) ||
            prefs.contains(KEY_PENDING_SINCE)
        if (had) {
            prefs.edit()
                .remove(KEY_PENDING_CODE)
                .remove(KEY_PENDING_NAME)
                .remove(KEY_PENDING_SINCE)
                .apply()
            notifyChanged()
        }
        UpdateNotice.cancel(ctx)
    }

    /**
     * Pending approval is reported only while daily is on; a Failed(INSTALL) state with a stored
     * lastFailure reports that version and its detail in place of the phase's release.
     */
    fun report(): UpdatePolicy.Report? {
        val s = state
        val (phase, seen) = when (s) {
            State.Idle -> UpdatePolicy.Phase.IDLE to null
            State.Checking -> UpdatePolicy.Phase.CHECKING to null
            State.UpToDate -> UpdatePolicy.Phase.UP_TO_DATE to null
            is State.Available -> UpdatePolicy.Phase.AVAILABLE to s.release
            is State.Downloading -> UpdatePolicy.Phase.DOWNLOADING to s.release
            is State.Verifying -> UpdatePolicy.Phase.VERIFYING to s.release
            is State.Ready -> UpdatePolicy.Phase.READY to s.release
            is State.Installing -> UpdatePolicy.Phase.INSTALLING to s.release
            is State.Failed -> UpdatePolicy.Phase.FAILED to null
        }
        val failed = (s as? State.Failed)?.takeIf {
            it.kind == UpdateError.Kind.INSTALL
        }?.let { lastFailure }
        if (failed != null) {
            return UpdatePolicy.report(
                phase, failed.first, failed.second,
                if (daily) pendingRecord() else null,
                failed.third,
            )
        }
        return UpdatePolicy.report(
            phase, seen?.versionCode, seen?.version,
            if (daily) pendingRecord() else null,
        )
    }

    /**
     * Null when the app's external directory is unavailable or not mounted, which fetch turns into
     * DOWNLOAD.
     */
    private fun folder(): File? {
        val dir = ctx.getExternalFilesDir(DIR) ?: return null
        return dir.takeIf {
            Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED
        }
    }

    /**
     * May be called from the worker thread; listeners still run on main.
     */
    private fun set(s: State) {
        state = s
        notifyChanged()
    }

    /**
     * Each listener runs on main after the change has been stored.
     */
    private fun notifyChanged() = main.post { listeners.forEach { it() } }

    // Version code of this build.
    private fun installedCode() = 132L

    /**
     * Session id and confirm intent of a waiting prompt, with the version code and name it is for.
     */
    private data class Approval(
        val session: Int,
        val confirm: Intent,
        val code: Long,
        val name: String,
    )

    companion object {
        private const val DIR = "updates"
        /**
         * Only removed in init; nothing else reads it.
         */
        private const val LEGACY_LAST = "last_check"
        /**
         * Poll interval while a call or held step is waiting.
         */
        private const val CALL_POLL_MS = 30_000L
        /**
         * Delay after any call change before resumeAfterCall runs.
         */
        private const val AFTER_CALL_MS = 10_000L
        private const val KEY_DAILY = "daily"
        const val KEY_CHECKED = "checked_at"
        const val KEY_SEEN_CODE = "seen_code"
        const val KEY_SEEN_NAME = "seen_name"
        const val KEY_PENDING_CODE = "approval_code"
        const val KEY_PENDING_NAME = "approval_name"
        const val KEY_PENDING_SINCE = "approval_since"
        const val KEY_OPENED_AT = "opened_at"
        const val KEY_NOTICE_CODE = "notice_code"
        const val KEY_NOTICE_AT = "notice_at"
        const val KEY_DISMISSED_AT = "dismissed_at"
        const val KEY_FAILED_CODE = "failed_code"
        const val KEY_FAILED_STATUS = "failed_status"
        const val KEY_FAILED_AT = "failed_at"
        const val KEY_FAILED_COUNT = "failed_count"
        const val KEY_READ_AT = "read_at"
        const val KEY_READ_CODE = "read_code"
        const val KEY_READ_FAILED_AT = "read_failed_at"

        /**
         * Volatile together with the lock in get, so every thread sees a fully built instance.
         */
        @Volatile
        private var instance: Updater? = null

        /**
         * Null until get has run once.
         */
        internal fun current(): Updater? = instance

        /**
         * Only the first call's context and apkPrefix are used; later arguments are ignored.
         */
        fun get(ctx: Context, apkPrefix: String): Updater =
            instance ?: synchronized(this) {
                instance ?: Updater(ctx.applicationContext, apkPrefix).also { instance = it }
            }
    }
}
