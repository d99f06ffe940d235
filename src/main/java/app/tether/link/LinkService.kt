package app.tether.link

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.telecom.CallRegistry
import app.tether.ui.MainActivity

import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.GatewayPrereqsLive
import com.ralvotec.relio.LinkServer
import com.ralvotec.relio.ManualSearch
import com.ralvotec.relio.PeripheralWatch
import com.ralvotec.relio.RelioFiles
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.WifiDebugTrust
import com.ralvotec.relio.settings.HealthText

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The foreground service that keeps this phone on the link: it runs the BLE
 * peripheral, watches Bluetooth, USB, power and Wi-Fi, and keeps the status
 * notification current.
 */
class LinkService : Service() {
    private lateinit var app: TetherApp

    private var ble: BlePeripheral? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Go foreground before any other setup, because a service started with
        // startForegroundService must call startForeground within a short time limit.
        app = application as TetherApp
        // Go foreground first, with the plain notification.
        startForeground(NOTIF_LINK, plain(),
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // Set only after going foreground; the call listener and other threads reach the service
        // through this field.
        running = this
        app.hub.startBackground()
        RelioFiles.openSoon(app)
        app.hub.addListener(uiListener)

        // Every transport the peripheral produces goes to the hub. The key hint is read lazily on
        // each use and is null if the keys can't supply it.
        ble = BlePeripheral(this) { t -> app.hub.onTransport(t) }
            .apply { hintKey = { runCatching { app.keys.staticPublic }.getOrNull() } }
        startBle()
        registerReceiver(btReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        LinkLog.init(this)
        LinkLog.add("service started")
        registerReceiver(aclReceiver, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")
            addAction("android.net.conn.TETHER_STATE_CHANGED")
        })
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Best-effort: the USB receiver only adds log lines and an unplug notice.
        try {
            registerReceiver(usbReceiver, IntentFilter("android.hardware.usb.action.USB_STATE"))
        } catch (_: Throwable) {
        }
        // Best-effort start of the gateway prerequisite watcher.
        try { GatewayPrereqsLive.start(app) } catch (_: Throwable) {}
        watchWifi()
    }

    /**
     * Best guess for the LE keeper: the address of the one bonded iPhone or iPad.
     * With two or more it can't tell which, so it returns null, as it does on any
     * failure.
     */
    private fun guessPairedIphone(): String? {
        return runCatching {
            val bonded = getSystemService(BluetoothManager::class.java)!!
                .adapter.bondedDevices
            // 0x200 is the phone major class, 0x100 the computer one.
            val iphones = bonded.filter { d ->
                d.type != BluetoothDevice.DEVICE_TYPE_CLASSIC &&
                    (d.bluetoothClass?.majorDeviceClass in setOf(0x200, 0x100)) &&
                    (d.name ?: "").let { "iPhone" in it || "iPad" in it }
            }
            // singleOrNull gives null for none and for two or more matches. The log line never
            // prints the address.
            val answer = iphones.singleOrNull()?.address
            Log.i(TAG, "LE keeper guess: ${if (answer == null) "none" else "one bonded iPhone"}")
            answer
        }.getOrNull()
    }

    private fun startBle(bluetoothCameOn: Boolean = false) {
        try {
            ble?.start(bluetoothCameOn)
            // With no known central address yet, adopt the one bonded iPhone as a guess.
            if (app.keys.isPaired()) Thread({
                try {
                    // A guess is adopted only while no central address is known, so it never
                    // replaces a learned one. This runs off the caller's thread, and any failure
                    // is dropped.
                    if (app.hub.centralAddresses.isEmpty()) {
                        val guess = guessPairedIphone()
                        if (guess != null) app.hub.centralAddresses.adopt("guess", guess)
                    }
                } catch (_: Throwable) {}
            }, "le-addresses").start()
        } catch (_: SecurityException) {
            Log.w(TAG, "missing Bluetooth permission")
        }
        // This runs even when start failed for lack of permission, so the notification shows the
        // Bluetooth state.
        updateNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system may restart the service with a null intent; this path then
        // brings the peripheral back if it isn't running.
        if (ble?.running != true) startBle()
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so a call listener firing during teardown finds no service.
        running = null
        app.hub.removeListener(uiListener)
        // Each unregister is guarded because unregistering a receiver that was never registered
        // throws. The USB receiver may have failed to register.
        runCatching { unregisterReceiver(btReceiver) }
        runCatching { unregisterReceiver(batteryReceiver) }
        runCatching { unregisterReceiver(usbReceiver) }
        runCatching { unregisterReceiver(aclReceiver) }
        wifiCallback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
        }
        wifiCallback = null
        LinkLog.add("service stopped")
        RelioFiles.closeSoon(app)
        runCatching { LinkServer.get(app).close() }
        ble?.stop()
        super.onDestroy()
    }

    private val uiListener: () -> Unit = { updateNotification() }

    val peripheral: BlePeripheral? get() = ble

    // The watch decides what to do; this service reads the peripheral's health and
    // applies the decision.
    private val peripheralWatch = PeripheralWatch()

    /**
     * searchAgain holds the same lock and calls this method; the monitor is reentrant, so that
     * does not deadlock.
     */
    @Synchronized
    fun watchPeripheral(sessionUp: Boolean) {
        val p = ble ?: return
        val now = SystemClock.elapsedRealtime()
        val d = peripheralWatch.step(now, p.health(), sessionUp)
        d.note?.let { LinkLog.add(it) }
        when (d.action) {
            PeripheralWatch.Action.NONE -> {}
            PeripheralWatch.Action.START -> startBle()
            PeripheralWatch.Action.RESTART -> {
                p.stop()
                startBle()
            }
            PeripheralWatch.Action.RESTART_ADVERTISING ->
                p.restartAdvertising()
        }
        // The hub is refreshed only when the watch acted, not on every step.
        if (d.action != PeripheralWatch.Action.NONE) app.hub.refresh()
    }

    /** How many repairs have failed in a row. */
    val peripheralRepairs: Int get() = peripheralWatch.failing

    // When the last manual search renewed the advertising set.
    private var manualAdvertisingAt = 0L

    /**
     * A manual search: runs the watch once, then renews the advertising set if the
     * peripheral is healthy, rate-limited by [ManualSearch]. Returns a line the
     * caller can show.
     */
    @Synchronized
    fun searchAgain(sessionUp: Boolean): String {
        val p = ble ?: return "no Bluetooth gateway"
        // The watch runs first, so the health read below reflects any repair it just made.
        peripheralWatch.manual()
        watchPeripheral(sessionUp)
        val now = SystemClock.elapsedRealtime()
        val health = p.health()
        if (health != PeripheralWatch.Health.OK)
            return "Bluetooth gateway: ${health.wire}"
        if (!ManualSearch.restartAdvertising(now, manualAdvertisingAt))
            return "advertising (renewed less than 30 s ago)"
        manualAdvertisingAt = now
        p.restartAdvertising()
        return "a new advertising set"
    }

    // Bluetooth turned on or off: start or stop the peripheral, then tell the hub.
    private val btReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_ON -> startBle(bluetoothCameOn = true)
                // The peripheral stops at TURNING_OFF, before the adapter is gone. STATE_OFF then
                // calls stop a second time.
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                    ble?.stop()
                    updateNotification()
                }
            }
            // The hub hears every state broadcast, including TURNING_ON, which starts nothing.
            app.hub.refresh()
            app.hub.bluetoothChanged()
        }
    }

    // Logs Bluetooth links, bonds, PAN and tethering changes, and passes ACL
    // changes on to the peripheral.
    private var lastTethered = ""
    private val aclReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
                i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }
            // Bond, PAN and tethering broadcasts carry no transport, so they read -1 and log as
            // "?".
            val transport = i.getIntExtra("android.bluetooth.device.extra.TRANSPORT", -1)
            val kind = when (transport) {
                BluetoothDevice.TRANSPORT_BREDR -> "classic"
                BluetoothDevice.TRANSPORT_LE -> "LE"
                else -> "?"
            }
            val who = LinkLog.short(device?.address)
            when (i.action) {
                "android.net.conn.TETHER_STATE_CHANGED" -> {
                    // The list is sorted so the same interfaces in another order don't log again.
                    // A missing list counts as "".
                    val tethered = i.getStringArrayListExtra("tetherArray")
                        ?.sorted()?.joinToString(",") ?: ""
                    if (tethered != lastTethered) {
                        lastTethered = tethered
                        LinkLog.add("tethered: [$tethered]")
                    }
                }
                "android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED" ->
                    LinkLog.add("PAN $who state=" + i.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) +
                        " role=" + i.getIntExtra("android.bluetooth.pan.extra.LOCAL_ROLE", -1))
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    LinkLog.add("ACL up $who $kind")
                    // Only ACL changes on a known transport reach the peripheral.
                    if (transport == BluetoothDevice.TRANSPORT_BREDR || transport == BluetoothDevice.TRANSPORT_LE)
                        ble?.onAcl(device?.address, transport == BluetoothDevice.TRANSPORT_LE, true)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    LinkLog.add("ACL down $who $kind reason=" +
                        i.getIntExtra("android.bluetooth.device.extra.REASON", -1))
                    if (transport == BluetoothDevice.TRANSPORT_BREDR || transport == BluetoothDevice.TRANSPORT_LE)
                        ble?.onAcl(device?.address, transport == BluetoothDevice.TRANSPORT_LE, false)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED ->
                    LinkLog.add("bond $who " +
                        i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1) + "\u2192" +
                        i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1))
            }
        }
    }

    // Battery level changes push a fresh status; charging changes are logged.
    private var lastBattery = -1
    private var lastPlugged = -1
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val level = i.getIntExtra("level", -1)
            if (level != lastBattery) {
                lastBattery = level
                // The status is pushed off the main thread. The sticky broadcast delivered on
                // registering always pushes once, because lastBattery starts at -1.
                Thread { app.hub.pushStatus() }.start()
            }
            // The first reading is logged only when the phone is already plugged in.
            val plugged = i.getIntExtra("plugged", -1)
            if (plugged != lastPlugged) {
                // Example: the service starts on battery (0), so nothing is logged. Plugging into
                // USB later logs "power: charging over USB".
                if (lastPlugged != -1 || plugged > 0)
                    LinkLog.add("power: ${pluggedName(plugged)}")
                lastPlugged = plugged
            }
        }
    }

    // --- The USB cable: data lines, or just power ---
    //
    // USB_STATE carries "connected" (a cable is in) and "configured" (the host
    // enumerated us). The log names which kind of cable came and went, and the
    // helper hears when one is unplugged.

    @Volatile private var usbData = false   // cable in, host enumerated
    @Volatile private var lastUsb: Boolean? = null
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val connected = i.getBooleanExtra("connected", false)
            val configured = i.getBooleanExtra("configured", false)
            val adb = i.getBooleanExtra("adb", false)
            val wasConnected = lastUsb
            // This is null until the first broadcast, which is the sticky current state.
            lastUsb = connected
            // Once the host has enumerated us the cable carries data; this stays set
            // until the cable is unplugged.
            if (connected && configured && !usbData) {
                usbData = true
                // This logs only when enumeration arrives after a broadcast that already saw the
                // cable. A cable that is connected and configured in one broadcast is logged by
                // the branch below instead.
                if (wasConnected == true) {
                    LinkLog.add(
                        "USB data link up" + if (adb) " (adb on)" else "",
                    )
                }
            }
            // Only a real transition: the first broadcast is the sticky state, not an event.
            if (wasConnected != null && wasConnected != connected) {
                if (connected) {
                    LinkLog.add(
                        "USB cable connected" + if (configured) " (USB data" + (if (adb) ", adb on" else "") + ")" else "",
                    )
                } else {
                    // Read before the reset, so the helper learns whether this cable carried data.
                    val had = usbData
                    usbData = false
                    LinkLog.add(
                        "USB cable unplugged" +
                            if (had) " (it carried USB data)"
                            else " (no USB data seen while it was in: a charger, or a cable without data lines)",
                    )
                    runCatching { app.hub.helper.usbUnplugged(had) }
                        .onFailure { Log.w("Tether", "usb unplug watch: ${it.message}") }
                }
                // Status is pushed 2 s after a plug or unplug, off the receiver thread.
                Thread { Thread.sleep(2000); app.hub.pushStatus() }.start()
            }
        }
    }

    private fun pluggedName(p: Int): String = when (p) {
        0 -> "on battery"
        android.os.BatteryManager.BATTERY_PLUGGED_AC -> "charging from a charger (AC)"
        android.os.BatteryManager.BATTERY_PLUGGED_USB -> "charging over USB"
        android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS -> "charging wirelessly"
        else -> "plugged in ($p)"
    }

    private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    private fun watchWifi() {
        val cm = getSystemService(ConnectivityManager::class.java)!!
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                // This fires for each Wi-Fi network that comes up, and each one gets its own
                // thread.
                override fun onAvailable(network: Network) {
                    // Off the callback thread: onWifi sleeps and waits on adb.
                    Thread { onWifi(network.toString()) }.start()
                }

                // Wi-Fi dropped: tell the adbd keeper, then push status shortly after.
                override fun onLost(network: Network) {
                    runCatching { AdbdKeepLive.wifiLost(app) }
                    Thread { Thread.sleep(1500); app.hub.pushStatus() }.start()
                }
            }.also { wifiCallback = it },
        )

        // When no call is active any more and a Wi-Fi debugging change was deferred
        // during one, apply it now. Registered once per process.
        if (callListener.compareAndSet(false, true)) {
            // The listener lives for the whole process, so it goes through `running` to reach the
            // current service, not the instance that registered it.
            CallRegistry.addListener {
                if (GatewayPrereqsLive.wifiTrust.deferred != null &&
                    CallRegistry.active().isEmpty()) {
                    // On its own thread because wifiAfterCall sleeps for up to about two minutes.
                    Thread { running?.wifiAfterCall() }.start()
                }
            }
        }
    }

    /**
     * Whether a bridged call holds back Wi-Fi debugging changes right now.
     * False on any failure.
     */
    internal fun callBridged(): Boolean = try {
        WifiDebugTrust.holdsBack(
            app.hub.audio.running,
            app.hub.callBusy(),
            app.hub.helper.connected,
        )
    } catch (_: Throwable) {
        false
    }

    private fun onWifi(net: String) {
        val live = GatewayPrereqsLive
        AdbdKeepLive.newChance()
        // Without the secure-settings grant, adb is left alone and only the helper attempts run.
        val granted = Adb.hasSecureSettings(this)
        if (granted) {
            val alreadyOn = Adb.adbWifiOn(this)
            val changed = live.enableWirelessDebugging(
                this, net, callBridged(), this::callBridged,
            )
            // The wait happens only when wireless debugging was just switched on.
            if (changed && !alreadyOn) Thread.sleep(3000) // give adbd time to come up on Wi-Fi
            // This skips the helper attempts and only pushes status.
            if (!changed && callBridged())
                return app.hub.pushStatus()   // a bridged call is running: leave adb alone
        }

        // Once adb is paired, make sure the audio helper runs, with up to three
        // attempts; between them, wireless adb is asserted again.
        if (app.prefs.getBoolean("adb_paired", false)) {
            // The loop stops once ensureRunning returns null or wireless adb can't be asserted.
            // Worst case is three failures and three 2 s waits, about 6 s.
            for (attempt in 1..3) {
                val err = app.hub.helper.ensureRunning() ?: break
                LinkLog.add("audio helper not started on Wi-Fi (attempt $attempt): $err")
                if (!Adb.onWifi(this)) break
                Thread.sleep(2000)
            }
        }
        // Status is pushed on every path that reaches here.
        app.hub.pushStatus()
    }

    /**
     * After a call: waits, up to about two minutes, until the call no longer holds
     * back, then applies the deferred Wi-Fi debugging change, if there is one.
     */
    fun wifiAfterCall() {
        val live = GatewayPrereqsLive
        var waited = 0
        do {
            // There is always at least one 2 s wait. Polling stops after 60 rounds (120 s), and
            // takeDeferred is then given the current hold-back state.
            Thread.sleep(2000)
            waited += 2
        } while (callBridged() && waited < 120)
        val net = live.wifiTrust.takeDeferred(callBridged(), live.wifiNets(this))
            ?: return
        LinkLog.add("call audio: the call ended; Wireless debugging is turned on now")
        // This runs the full Wi-Fi path again, including the helper attempts.
        onWifi(net)
    }

    private var lastNotice: Notification? = null

    private fun notification(): Notification {
        // The `return` inside this inline runCatching leaves notification() itself. So when
        // RelioHealth gives no notice, the previous notice is reshown and lastNotice is not
        // overwritten.
        val built = runCatching {
            // The notice is derived by RelioHealth; with none, the last one stays.
            val notice = RelioHealth.notification(
                RelioHealthLive.inputs(app),
            ) ?: return lastNotice ?: plain()

            val loc = RelioLocale.localized(this)
            val (text, why) = HealthText.notice(loc, app, notice)
            // A quick-fix action for the notice, where it names one.
            val prompt = when (notice.action) {
                "wifi" -> loc.getString(R.string.st_fix_wifi) to
                    Intent(android.provider.Settings.Panel.ACTION_WIFI)
                "bluetooth" -> loc.getString(R.string.st_fix_bluetooth) to
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                else -> null
            }
            // The content tap uses request code 0 and the quick-fix action uses 1.
            val n = Notification.Builder(this, "link").setSmallIcon(R.drawable.ic_tether)
                .setContentTitle(text)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
            if (why != null) {
                n.setContentText(why).setStyle(Notification.BigTextStyle().bigText(why))
            }
            if (prompt != null) {
                val (label, intent) = prompt
                n.addAction(Notification.Action.Builder(null, label,
                    PendingIntent.getActivity(this, 1,
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE)).build())
            }
            // Setup prompts are cleared on each successful build; a failure there does not block
            // the notice.
            try { RelioSetup.clearPrompts(app) } catch (_: Throwable) {}
            n.build()
        }.getOrElse { plain() }
        // A plain() fallback is stored too, so a later "no notice" repeats it.
        lastNotice = built
        return built
    }

    /** The plain notification, from the link state alone. */
    private fun plain(): Notification {
        val loc = RelioLocale.localized(this)
        val up = app.hub.conn?.isUp == true
        // Bluetooth off wins over unpaired, which wins over connected. A null peripheral does not
        // count as off.
        val text = when {
            ble?.enabled == false -> loc.getString(R.string.notif_bt_off)
            !app.keys.isPaired() -> loc.getString(R.string.notif_link_unpaired)
            up -> loc.getString(R.string.notif_link_connected)
            else -> loc.getString(R.string.notif_link_waiting)
        }
        return Notification.Builder(this, "link").setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(loc.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true).build()
    }

    private fun updateNotification() {
        // The same id as startForeground, so this replaces the foreground notification.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_LINK, notification())
    }

    @Throws(JSONException::class)
    fun debugState(): JSONObject {
        val p = ble
        // Link and PHY are looked up by transport address. A null value leaves that key out of the
        // JSON.
        val objs = app.hub.targets().map { c -> JSONObject()
            .put("name", c.name).put("kind", c.kind)
            .put("transport", c.transport.label)
            .put("audio", c === app.hub.audio.target)
            .put("link", p?.linkParams?.get(c.transport.address))
            .put("phy", p?.linkPhy?.get(c.transport.address))
        }
        return JSONObject()
            .put("ble_running", p?.running)
            .put("advertising", p?.advertising)
            .put("psm", p?.psm)
            .put("gattSecurity", p?.securityCheck)
            .put("isPaired", app.keys.isPaired())
            .put("link_up", app.hub.conn?.isUp == true)
            .put("transport", app.hub.conn?.transport?.label)
            .put("helper", app.hub.helper.state())
            .put("clients", JSONArray(objs))
            .put("paired", JSONArray(app.keys.centrals().map { it.name }))
    }

    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        const val TAG = "Tether"
        const val NOTIF_LINK = 10

        @Volatile
        var running: LinkService? = null

        // The call listener is registered at most once.
        private val callListener = AtomicBoolean(false)

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, LinkService::class.java))
        }
    }
}
