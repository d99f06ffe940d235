package com.ralvotec.relio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.tether.R
import app.tether.TetherApp
import app.tether.core.ext.ExtensionLink
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The Android half of Photos & Files: the file server, the local file hotspot, the shared file
 * store, and the copy of received photos and videos in the gallery.
 */
class RelioFiles private constructor(private val ctx: Context) :
    RelioFilesExtension.Backend, LocalFileHotspot.Owner {

    /**
     * Throws ClassCastException unless the application object is a TetherApp.
     */
    private val app get() = ctx as TetherApp

    val database = FilesDatabase(ctx)

    /** Shared files live in [shared-files/<owner>/]. */
    val store: SharedFileStore = SharedFileStore(database,
        File(ctx.filesDir, "shared-files")).apply { setOnChanged { filesChanged() } }

    /** Received images and videos are copied into the gallery. */
    private val gallery = GallerySaver(database, MediaStoreGallery(ctx),
        { galleryEnabled() },
        { owner, id -> store.readyFile(owner, id) },
        { owner, sha -> store.sharedFromHere(owner, sha) },
        arriving = { owner, id -> store.arriving(owner, id) },
        freeSpace = { (ctx.getExternalFilesDir(null) ?: ctx.filesDir).usableSpace })

    /** One worker for gallery saves and their retries. */
    private val galleryWork: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "relio-gallery") }
    @Volatile private var galleryRetry: ScheduledFuture<*>? = null

    init {
        // The store's received callback triggers a gallery run only when the saver reports that it
        // took the item.
        store.setOnReceived { item -> if (gallery.received(item!!)) saveToGallery() }
    }

    override val epochs: FileEpochs = FileEpochs(
        database,
        { app.keys.centrals().map { it.key } },
        { app.keys.staticPrivate },
        { app.keys.staticPublic },
    )

    private val thread = HandlerThread("relio-files").apply { start() }
    private val handler = Handler(thread.looper)

    /** Guards the server and the hotspot across open, close and rebind. */
    private val lock = Any()
    @Volatile private var server: FileServer? = null
    /** What the last scan found. */
    @Volatile private var scan: List<FileInterfaces.Iface> = emptyList()
    @Volatile var hotspot: LocalFileHotspot? = null
        private set

    /** The library revision, on the wire beside the port. Seeded from the clock. */
    @Volatile var rev: Int = ((System.currentTimeMillis() / 1000) and 0x3fff_ffff).toInt(); private set

    /** Held while transfers run, each acquisition bounded by [WAKE_MS]. */
    private val wake = (ctx.getSystemService(PowerManager::class.java))!!
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "relio:files").apply { setReferenceCounted(false) }
    /** Serializes the stream count and the wake lock state. */
    private val wakeLock = Any()
    private var streams = 0
    /** When the wake lock was last renewed, in elapsed realtime. */
    private var wakeRenewed = 0L

    /** The last status told to the extensions, so an unchanged one is not sent again. */
    @Volatile private var lastStatus: String? = null

    /** The address an iPhone last reached the server on, and when. */
    @Volatile private var reached: Pair<String, Long>? = null

    fun isOpen() = server != null

    /** Open the server and the hotspot. Idempotent. */
    fun open() {
        synchronized(lock) {
            // Already open: nothing is rebuilt and the existing server keeps its streams.
            if (server != null) return
            val recordings = runCatching { RelioRecords.get(ctx).recordings }
                .onFailure { Log.w(TAG, "recordings unavailable: ${it.javaClass.simpleName}") }
                .getOrNull()
            val s = FileServer(epochs, store, { busy() }, object : FileServer.Hooks {
                override fun transferStarted() {
                    synchronized(wakeLock) { streams++; renewWake(true) }
                }
                override fun transferProgress() {
                    synchronized(wakeLock) { renewWake(false) }
                }
                override fun transferEnded() {
                    synchronized(wakeLock) {
                        // Clamped at zero because close() resets the count while the server's
                        // streams may still report their end afterwards.
                        streams = maxOf(0, streams - 1)
                        // The wake lock is not reference counted, so one release drops it; it is
                        // released only once the last stream has ended.
                        if (streams == 0) runCatching { if (wake.isHeld) wake.release() }
                    }
                }
                override fun reached(ip: String) { reached = ip to SystemClock.elapsedRealtime() }
                override fun log(line: String) { Log.i(TAG, line) }
            }, FileServer.PORT, recordings)
            server = s
            hotspot = LocalFileHotspot(this, handler)
        }
        // The scan and rebind run on the files thread, outside the lock, so open() returns without
        // waiting for them.
        handler.post { refreshNow() }
        saveToGallery()
    }

    /** Takes the wake lock while streams run; renewed at most once a minute unless forced. */
    private fun renewWake(force: Boolean) {
        // Without running streams nothing is acquired, so progress reported after close() cannot
        // take the lock again.
        if (streams == 0) return
        val now = SystemClock.elapsedRealtime()
        // Renewals are throttled to one a minute, and each acquisition lapses after WAKE_MS, so a
        // missing transferEnded leaves the lock held at most five minutes past the last renewal.
        if (force || now - wakeRenewed >= 60_000L) {
            wakeRenewed = now
            runCatching { wake.acquire(WAKE_MS) }
        }
    }

    fun close() {
        synchronized(lock) {
            server?.close(); server = null
            hotspot?.close(); hotspot = null
        }
        // Resetting the count here makes later transferProgress calls from a closing server a
        // no-op in renewWake, and later transferEnded calls stay at zero.
        synchronized(wakeLock) { streams = 0; runCatching { if (wake.isHeld) wake.release() } }
    }

    /** Whether a call is going on; falls back to the call registry when the hub cannot say. */
    fun busy(): Boolean = runCatching { app.hub.callBusy() }
        .getOrElse { CallRegistry.active().isNotEmpty() }

    fun galleryEnabled(): Boolean = RelioState.prefs(ctx, "app").getBoolean("save_to_gallery", true)

    fun galleryStates(owner: String): Map<String, String> =
        runCatching { database.galleryStates(owner) }.getOrDefault(emptyMap())

    fun refresh() { handler.post { refreshNow() } }

    /** A call began or ended. */
    fun callChanged() { handler.post { hotspot?.update(); statusCheck() } }

    private fun refreshNow() {
        try { rebind(); hotspot?.update(); statusCheck() }
        catch (t: Throwable) { Log.w(TAG, "refresh failed: ${t.javaClass.simpleName}") }
    }

    /** Scans this device's interfaces and rebinds the server to them. */
    private fun rebind() {
        synchronized(lock) {
            // Epochs are pruned even when the server is closed, before the early return.
            epochs.prune()
            val s = server ?: return
            scan = FileInterfaces.scan()
            val (active, internet) = FileInterfaces.networks(ctx)
            val tethered = TetherInterfaces.read(ctx)
            val localOnly = tethered?.localOnly.orEmpty()
                .filter(TetherInterfaces::isWifi).toSet()
            // Until some file epoch exists, the server is bound to no interface at all.
            val ifaces = if (epochs.any()) {
                FileInterfaces.classify(scan, active, internet, hotspot?.owns() == true, localOnly)
            } else {
                emptyList()
            }
            s.update(ifaces)
        }
    }

    /** Whether an iPhone reached one of the currently bound addresses within [REACHED_MS]. */
    fun reachedOverWifi(now: Long = SystemClock.elapsedRealtime()): Boolean =
        reachStands(reached, server?.bound().orEmpty().map { it.ip }, now)

    /** Imports for the paired iPhone not yet landed and not failed. */
    fun sending(): Int {
        val owner = uiOwnerOrNull() ?: return 0
        val a = SharedFileImports.pending(ctx, owner)
        // Entries without an object are still counted; only those marked failed are left out.
        return (0 until a.length()).count { a.optJSONObject(it)?.optBoolean("failed") != true }
    }

    private fun saveToGallery() {
        galleryWork.execute {
            try {
                val n = gallery.run()
                if (n > 0) LinkLog.add("files: $n photo(s) or video(s) from the iPhone added to the gallery")
                ctx.sendBroadcast(Intent(CHANGED).setPackage(ctx.packageName))
                // Any earlier retry is cancelled so at most one retry is pending; the single
                // worker thread keeps gallery runs from overlapping.
                galleryRetry?.cancel(false)
                galleryRetry = gallery.nextRetry()?.let {
                    // A retry time already past is still delayed one second, so an item that keeps
                    // failing cannot spin the worker.
                    galleryWork.schedule({ saveToGallery() }, (it - System.currentTimeMillis()).coerceAtLeast(1000),
                        TimeUnit.MILLISECONDS)
                }
            } catch (t: Throwable) { Log.w(TAG, "gallery save failed: ${t.javaClass.simpleName}") }
        }
    }

    /** Bumps the revision and tells the app and the iPhone's browser. */
    fun filesChanged() {
        // The mask keeps the revision a non-negative 30-bit value: 0x3fff_ffff + 1 wraps to 0
        // rather than turning negative.
        rev = (rev + 1) and 0x3fff_ffff
        runCatching { ctx.sendBroadcast(Intent(CHANGED).setPackage(ctx.packageName)) }
        handler.post { statusCheck() }
    }

    /** The owner this app's own screen browses: the last paired iPhone, else the last central. */
    fun uiOwnerOrNull(): String? {
        val centrals = app.keys.centrals()
        // A paired iPhone is preferred over any other central, and the last paired one wins among
        // several.
        val central = centrals.lastOrNull { it.kind == "iphone" } ?: centrals.lastOrNull() ?: return null
        return FileKeys.centralId(central.key)
    }

    fun uiOwner(): String = uiOwnerOrNull() ?: throw SharedFileStore.Failure("unpaired")

    /** With exactly one central paired, files kept from before the Tether core move to it. */
    private fun adoptOrphans(central: ByteArray) {
        val centrals = app.keys.centrals()
        // Orphans are adopted only when a single central is paired and it is the one asking; with
        // two or more there is no way to pick an owner.
        if (centrals.size != 1) return
        val id = FileKeys.centralId(central)
        if (FileKeys.centralId(centrals.single().key) != id) return
        for (o in store.owners()) {
            if (!SharedFileStore.preTetherOwner(o)) continue
            val n = runCatching { store.adopt(o, id) }.getOrElse {
                Log.w(TAG, "adoption failed: ${it.javaClass.simpleName}"); 0 }
            if (n > 0) LinkLog.add(
                "files: $n shared file(s) from RELIO before the Tether core kept for the paired iPhone")
        }
    }

    /** Central owners with files here that are no longer paired. */
    private fun formerOwners(): List<String> {
        val current = app.keys.centrals().map { FileKeys.centralId(it.key) }.toSet()
        // A list minus a set, so every unpaired owner stays even if it repeats.
        return store.owners().filter(SharedFileStore::centralOwner) - current
    }

    fun formerFiles() = formerOwners().sumOf { owner ->
        store.readyCount(owner) +
            runCatching { SharedFileImports.pending(ctx, owner).length() }.getOrDefault(0)
    }

    fun keepFormer(): Int { val current = uiOwner(); val n = formerOwners().sumOf { store.adopt(it, current) }
        if (n > 0) LinkLog.add(
            "files: $n shared file(s) from an earlier pairing shown to the paired iPhone (chosen on Android)")
        filesChanged(); return n }
    /**
     * The owner's pending imports are forgotten before its files are deleted.
     */
    fun deleteFormer(): Int { var n = 0; for (owner in formerOwners()) { SharedFileImports.forgetOwner(ctx, owner); n += store.deleteOwner(owner) }
        if (n > 0) LinkLog.add("files: $n shared file(s) from an earlier pairing deleted (chosen on Android)")
        filesChanged(); return n }

    /* ── The extension surface ── */

    override fun central(link: ExtensionLink): ByteArray? =
        runCatching { app.hub.peerKey(link) }.getOrNull()?.takeIf { app.keys.isKnown(it) }

    override fun listen(central: ByteArray): RelioFilesExtension.Route {
        runCatching { adoptOrphans(central) }
        runCatching { rebind() }.onFailure { Log.w(TAG, "listen failed: ${it.javaClass.simpleName}") }
        handler.post { statusCheck() }
        val s = server
        // A closed server still answers with the fixed port used by open(), with an empty address
        // list.
        return RelioFilesExtension.Route(s?.port() ?: FileServer.PORT,
            FileInterfaces.json(s?.bound().orEmpty()))
    }

    override fun status(): JSONObject? = server?.let {
        JSONObject().put("v", 1).put("port", it.port())
            .put("addrs", FileInterfaces.json(it.bound())).put("busy", busy())
            .put("lohs", hotspot?.state() ?: "off").put("rev", rev)
    }

    override fun log(line: String) { Log.i(TAG, line); LinkLog.add(line) }

    // ── the hotspot ──

    override fun hotspot(on: Boolean): JSONObject {
        val h = hotspot ?: return RelioFilesExtension.refusal("unavailable")
        // A null decision means the request may proceed; anything else is the refusal code sent
        // back.
        val dec = FileHotspotPolicy.decide(server == null, on, h.enabled(),
            LocalFileHotspot.permitted(ctx), LocalFileHotspot.locationReady(ctx), busy(),
            tethered(h.owns()), h.incompatibleMode(), LocalFileHotspot.staApConcurrency(ctx), needsWifi())
        if (dec != null) {
            if (dec == "permission") postPermissionNotice()
            Log.i(TAG, "files.hotspot on=$on refused: $dec")
            return RelioFilesExtension.refusal(dec, refusalDetail(dec))
        }
        // The hotspot is switched only when the requested state differs from the current one.
        if (on != h.enabled()) {
            h.enable(on)
            LinkLog.add("files: local file hotspot switched ${if (on) "on" else "off"} from the iPhone")
        } else if (on) {
            // Already on its way: answer with the reason it is still waiting.
            val pending = h.waitingReason()
            if (pending != null) return RelioFilesExtension.refusal(pending, refusalDetail(pending))
        }
        val cred = h.credentials()
        val state = when {
            !on -> "off"
            // Enabled but without credentials yet counts as starting, and no Wi-Fi details are
            // sent.
            cred == null -> "starting"
            else -> "on"
        }
        val o = JSONObject().put("ok", true).put("state", state)
            .put("detail", if (on) h.detail() else "Off")
        if (on && cred != null) {
            o.put("wifi", JSONObject().put("ssid", cred.ssid).put("pass", cred.password).put("sae", cred.sae))
        }
        return o
    }

    /** Whether Wi-Fi tethering is on: the Tether core's report when there is one, else a scan. */
    private fun tethered(owned: Boolean): Boolean {
        val t = TetherInterfaces.read(ctx)
        if (t != null) return TetherInterfaces.wifiTethering(t)
        return FileInterfaces.tethering(FileInterfaces.scan(), owned)
    }

    /** Whether a local hotspot could start right now, and why if not. */
    fun localStartRefusal(): String? =
        startRefusal(hotspot?.enabled() == true, hotspot?.owns() == true)

    /** Only the concurrency and incompatible verdicts are reported; the rest are left to the caller. */
    private fun startRefusal(enabled: Boolean, owned: Boolean): String? =
        when (FileHotspotPolicy.decide(false, true, enabled, true, true, false,
            FileInterfaces.tethering(FileInterfaces.scan(), owned), false,
            LocalFileHotspot.staApConcurrency(ctx), needsWifi())) {
            "concurrency" -> "concurrency"
            "incompatible" -> "incompatible"
            else -> null }

    private fun refusalDetail(code: String): String = when (code) {
        "permission" ->
            "Allow Nearby devices for RELIO on the Android phone"
        "incompatible" ->
            "Internet sharing or another Wi-Fi mode is on"
        "busy" ->
            "Waiting for the call to finish"
        "concurrency" ->
            "This phone cannot keep Wi-Fi during a hotspot, and call audio needs Wi-Fi"
        "location" ->
            "Turn on Location on the Android phone"
        else -> "Unavailable"
    }

    /** Whether the paired iPhone needs this Wi-Fi, as the helper reports it; false when unknown. */
    private fun needsWifi(): Boolean =
        runCatching { app.hub.helper.state().optBoolean("needsWifi") }.getOrDefault(false)

    /** Asks the user to grant the hotspot permission in the hotspot screen. */
    private fun postPermissionNotice() {
        runCatching {
            val pi = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, HotspotActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(ctx, "setup")
                .setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(ctx.getString(R.string.hotspot_permission))
                .setContentText(ctx.getString(R.string.relio_files_hotspot_permission_notice))
                .setStyle(Notification.BigTextStyle().bigText(ctx.getString(R.string.relio_files_hotspot_permission_notice)))
                .setContentIntent(pi).setAutoCancel(true).build()
            // A failure to post the notice is ignored, and the refusal is still returned.
            ctx.getSystemService(NotificationManager::class.java)!!.notify(NOTIF_PERMISSION, n)
        }
    }

    /** Tells the files extensions when the status has changed since it was last told. */
    private fun statusCheck() {
        val js = status()?.toString()
        // A status equal to the last one sent is dropped, and this includes null while closed. The
        // first null therefore notifies nobody.
        if (js == lastStatus) return
        lastStatus = js
        runCatching { app.hub.extensions.extensions.forEach {
            if (it is RelioFilesExtension) it.statusChanged() } }
    }

    override fun context(): Context = ctx

    override fun prefs(): SharedPreferences = RelioState.prefs(ctx, "app")

    override fun inCall(): Boolean = busy()

    /**
     * Checked as if the hotspot were off and not owned; a failure reads as no refusal.
     */
    override fun startRefusal(): String? =
        runCatching { startRefusal(false, false) }.getOrNull()

    override fun hotspotChanged() {
        handler.post { statusCheck() }
        // A second refresh 1.5 s later rebinds the server once the hotspot's interfaces have
        // changed, after the status is told at once.
        handler.postDelayed({ refreshNow() }, 1500)
    }

    companion object {
        private const val TAG = "RelioFiles"
        const val CHANGED = "com.ralvotec.relio.SHARED_FILES_CHANGED"
        /** How long an address an iPhone reached counts as reached. */
        const val REACHED_MS = 600_000L
        /** How long [openOne] waits for a pending open. */
        private const val OPEN_WAIT_MS = 3_000L
        private const val NOTIF_PERMISSION = 7431
        /** Bound of each wake lock acquisition. */
        private const val WAKE_MS = 5 * 60_000L

        @Volatile private var instance: RelioFiles? = null
        /** The last open submitted by [openSoon]. */
        @Volatile private var opening: Future<*>? = null
        private val opener: ExecutorService =
            Executors.newSingleThreadExecutor { Thread(it, "relio-files-open").apply { isDaemon = true } }

        /** Whether [reached] is one of [addresses] and was reached within [REACHED_MS] of [now]. */
        fun reachStands(reached: Pair<String, Long>?, addresses: List<String>, now: Long): Boolean {
            if (reached == null || reached.first !in addresses) return false
            // A negative difference, a reach stamped after now, does not count. With reached at
            // 1_000, now 601_000 gives 600_000 and still counts; 601_001 does not.
            return now - reached.second in 0..REACHED_MS
        }

        /**
         * Double-checked creation; the application context is held so no Activity outlives its
         * screen here.
         */
        @JvmStatic fun get(ctx: Context): RelioFiles = instance ?: synchronized(this) {
            instance ?: RelioFiles(ctx.applicationContext).also { instance = it }
        }

        fun known(): RelioFiles? = instance

        /** Opens on the opener thread so the caller returns at once. */
        fun openSoon(ctx: Context) {
            val app = ctx.applicationContext
            // Only the latest submission is kept; openOne waits for that one alone.
            opening = opener.submit(Runnable {
                try { get(app).open() }
                catch (t: Throwable) { Log.e(TAG, "Photos & Files not started", t) }
            })
        }

        fun closeSoon(ctx: Context) {
            val app = ctx.applicationContext
            // Runs on the same single opener thread as openSoon, so a close submitted after an
            // open runs after it.
            opener.submit(Runnable {
                runCatching { get(app).close() }
            })
        }

        /** The open instance, if any. Off the main thread this waits a bounded time for a pending open. */
        fun openOne(ctx: Context): RelioFiles? {
            // On the main thread this never blocks and never creates the instance.
            if (RelioDb.onMain()) {
                return instance?.takeIf { it.isOpen() }
            }
            // Waits up to OPEN_WAIT_MS for the last submitted open; a timeout or a failed open is
            // ignored and the open state is read as it stands.
            runCatching { opening?.get(OPEN_WAIT_MS, TimeUnit.MILLISECONDS) }
            return get(ctx).takeIf { it.isOpen() }
        }
    }
}
