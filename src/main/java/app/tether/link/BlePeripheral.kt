package app.tether.link

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import app.tether.core.LinkPolicy
import app.tether.core.LinkPriorities
import app.tether.core.LinkSecurity
import app.tether.core.OldAndroid

import com.ralvotec.relio.LeLinks
import com.ralvotec.relio.LinkHint
import com.ralvotec.relio.PeripheralWatch
import com.ralvotec.relio.RelioLogRing

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Android as the Bluetooth LE peripheral. Advertises the link service,
 * listens for an L2CAP channel whose PSM is published on a readable
 * characteristic, and serves a GATT fallback pipe (RX writes, TX
 * notifications) plus a wake characteristic.
 */
class BlePeripheral(private val ctx: Context, private val onTransport: (Transport) -> Unit) {

    /**
     * The adapter is read through the manager on every access, so a null adapter is handled at
     * each use.
     */
    private val manager = ctx.getSystemService(BluetoothManager::class.java)!!
    private val adapter: BluetoothAdapter? get() = manager.adapter
    /**
     * Reads the adapter twice; a null adapter counts as not enabled.
     */
    val enabled get() = adapter != null && adapter!!.isEnabled

    /**
     * Supplies the identity key for the hint in the scan response. Without
     * a key the scan response carries no hint.
     */
    @Volatile var hintKey: (() -> ByteArray?)? = null

    private var server: BluetoothGattServer? = null
    /** Status onServiceAdded reported for the link service; null until it arrives. */
    @Volatile private var serviceStatus: Int? = null
    @Volatile private var serviceAskedAt = 0L
    /**
     * Zero whenever no L2CAP listener is open, including while it is being reopened.
     */
    @Volatile var psm = 0
        private set
    @Volatile var running = false
        private set

    /** Hint slot the current scan response was built for. */
    @Volatile private var hintSlot = -1L

    /** Set when this run was started because Bluetooth came on. */
    @Volatile private var bluetoothJustOn = false

    /**
     * Set while we stop the advertising set ourselves, so the stop callback
     * does not report it as a stop by the system. Consumed once.
     */
    @Volatile private var stoppingOurselves = false

    /** Whether the advertisement was started with the identity hint in the scan response. */
    @Volatile internal var startedWithHint = false

    /** The hint is off until the gateway starts again. */
    @Volatile internal var hintOff = false

    /** The hint is left out until the next renewal. */
    @Volatile internal var hintSkip = false

    /** Hint refusals in a row, reset on any clean advertising start. */
    @Volatile internal var hintFailures = 0

    private val advCallback = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            // Any start result ends the pending state, and the set is kept even when the status is
            // a failure.
            startPending = false
            advSet = set
            advertising = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
            // The started set's interval follows slowness only through applyInterval, so a change
            // made while the start was pending is applied here.
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS && set != null &&
                slow != startedSlow) applyInterval(set)   // pick up a slowness change made during startup
            Log.i(TAG, "advertising started status=$status txPower=$txPower")
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS)
                LinkLog.add("advertising failed to start: status=$status")
            // A clean start resets the refusal count; the failure handling below is for starts
            // that carried the hint.
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) { hintFailures = 0; return }
            // Only a failed start that carried the hint counts; a failure without it, or with the
            // hint already out, changes nothing.
            if (!startedWithHint || hintOff || hintSkip) return

            // The start with the hint failed: decide whether to leave the hint off or skip it for now.
            when (LinkHint.refusal(status, ++hintFailures)) {
                LinkHint.Refusal.OFF -> {
                    hintOff = true
                    LinkLog.add("advertising again without the identity hint (status=$status): off until the gateway starts again")
                    // Restart off the callback thread.
                    pulseTimer.execute { runCatching { ensureAdvertising() } }
                }
                LinkHint.Refusal.SKIP -> {
                    hintSkip = true
                    LinkLog.add("advertising again without the identity hint (status=$status, $hintFailures failures in a row): tried again next slot")
                    pulseTimer.execute { runCatching { ensureAdvertising() } }
                }
                // No restart here; the count keeps growing until a clean start, so a later refusal
                // may be judged differently.
                LinkHint.Refusal.KEEP -> Unit
            }
        }
        /**
         * A refused scan response arrives after the set is already enabled,
         * so the hint is taken out of the running set here.
         */
        override fun onScanResponseDataSet(set: AdvertisingSet?, status: Int) {
            // Only the current set's refusal counts, and nothing is done once the hint is already
            // off for this run.
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS && !hintOff &&
                set != null && set == advSet) {
                // Passes Int.MAX_VALUE as the count, so the status alone decides; any result other
                // than OFF is treated as a skip.
                if (LinkHint.refusal(status, Int.MAX_VALUE) == LinkHint.Refusal.OFF)
                    hintOff = true else hintSkip = true
                LinkLog.add("identity hint refused by the stack (status=$status): advertising without it" +
                        if (hintOff) "" else " until the next slot")
                // Takes the hint out of the running set by giving it an empty scan response.
                runCatching { set.setScanResponseData(AdvertiseData.Builder().build()) }
            }
        }

        override fun onAdvertisingSetStopped(set: AdvertisingSet?) {
            // A late stop of an older set leaves the state of the current set untouched.
            if (set == advSet || advSet == null) { advertising = false; advSet = null }
            if (!stoppingOurselves) LinkLog.add("advertising stopped by the system")
            stoppingOurselves = false   // consumed, so a later stop is still reported
        }
        /** Only the current set's enable results count. */
        override fun onAdvertisingEnabled(set: AdvertisingSet?, enable: Boolean, status: Int) {
            // Results for sets that are no longer current are ignored.
            if (set == null || set != advSet) return
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                advertising = enable
            } else if (enable) {
                advertising = false
                LinkLog.add("advertising not enabled again: status=$status")
            }
        }
    }

    /**
     * One daemon thread, so pulses, hint renewals, priority retries and advertising restarts run
     * one at a time and never keep the process alive.
     */
    internal val pulseTimer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "le-pulse").apply { isDaemon = true } }

    /** Addresses with an LE ACL link up. */
    private val leLinks = ConcurrentHashMap.newKeySet<String>()
    /** Whether a fallback pipe was opened while an LE link was up. */
    private val pipeOnLe = ConcurrentHashMap<String, Boolean>()

    /** ACL link changes for [address]; may end the GATT fallback pipe opened for it. */
    fun onAcl(address: String?, le: Boolean, up: Boolean) {
        address ?: return
        // An LE link going down also ends its priority pacing.
        if (le) { if (up) leLinks.add(address) else { leLinks.remove(address); priorities.connectionDown(address) } }
        if (le) { if (up) links.up(address) else links.down(address) }
        // Only pipes that recorded the link type at open time can be ended by an ACL change.
        pipeOnLe[address]?.let { onLe ->
            if (LinkPolicy.gattPipeEnds(onLe, le, up)) {
                Log.i(TAG, "gatt pipe for $address ends: ${if (le) "LE" else "classic"} link ${if (up) "up" else "down"}")
                pipeOnLe.remove(address)
                gattPipes.remove(address)?.close()
            }
        }
    }

    @Volatile var advertising = false
        private set
    @Volatile private var advSet: AdvertisingSet? = null
    /** A start is on its way until its callback arrives. */
    @Volatile internal var startPending = false
    /** The slowness the advertising set was started or last updated with. */
    @Volatile internal var startedSlow = false
    @Volatile private var l2cap: BluetoothServerSocket? = null
    /** The L2CAP listener is down and being reopened. */
    @Volatile private var l2capBroken = false
    /** Bumped on stop. A reopening attempt commits only if no stop has run since it started. */
    @Volatile private var generation = 0

    /** Slow advertising interval. */
    @Volatile private var slow = false
    /** GATT client connections we opened, by address. */
    private val keepers = ConcurrentHashMap<String, BluetoothGatt>()
    /** Addresses whose keeper connection is up. */
    private val keeperUp = ConcurrentHashMap.newKeySet<String>()
    /** Addresses whose LE link should be held. */
    private val held = ConcurrentHashMap.newKeySet<String>()

    /** Addresses subscribed to wake notifications in this run. */
    private val wakeSubscribers = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap<String, BluetoothDevice>()
    private val txSubscribers = ConcurrentHashMap.newKeySet<String>()
    private val mtus = ConcurrentHashMap<String, Int>()
    private val wantedPriority = ConcurrentHashMap<String, Int>()
    private val priorities = LinkPriorities()

    /** GATT fallback pipes, by address. */
    private val gattPipes = ConcurrentHashMap<String, GattTransport>()

    /** Last connection parameters and PHY per address, for display. */
    val linkParams = ConcurrentHashMap<String, String>()
    val linkPhy = ConcurrentHashMap<String, String>()

    /**
     * Link timing uses elapsedRealtime, which is monotonic, while hint slots follow wall-clock
     * time.
     */
    private val links = LeLinks { SystemClock.elapsedRealtime() }

    private val gattCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            // Results for other services are ignored; a callback without a service is still
            // recorded.
            if (service != null && service.uuid != SERVICE) return
            serviceStatus = status
            if (status != BluetoothGatt.GATT_SUCCESS)
                LinkLog.add("GATT server refused the link service: status=$status")
        }
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Log.i(TAG, "gatt ${device.address} state=$newState status=$status bond=${device.bondState}")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                devices[device.address] = device
                // The second argument is true when this run followed Bluetooth coming on, or when
                // more than 2000 ms passed since the server opened.
                links.connected(device.address, bluetoothJustOn || SystemClock.elapsedRealtime() - serverOpenedAt > 2000)
                // Prefer the 2M PHY in both directions.
                runCatching { server?.setPreferredPhy(device, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED) }
                // Read back the PHY so it gets logged.
                runCatching { server?.readPhy(device) }
            }
            // On disconnect, everything kept for the device goes, including its pipe, which is
            // closed.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gattPipes.remove(device.address)?.close()
                txSubscribers.remove(device.address)
                mtus.remove(device.address)
                linkPhy.remove(device.address)
                wakeSubscribers.remove(device.address)
                devices.remove(device.address)
                // From Android 13 on, only private addresses are marked down here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || LeLinks.isPrivate(device.address))
                    links.down(device.address)
            }
        }
        // Example: interval 24 and timeout 500 give "interval 30.00 ms, latency 0, timeout 5000
        // ms".
        override fun onConnectionUpdated(device: BluetoothDevice, interval: Int, latency: Int, timeout: Int, status: Int) {
            // Interval is in 1.25 ms units, timeout in 10 ms units.
            linkParams[device.address] = "interval %.2f ms, latency %d, timeout %d ms".format(
                java.util.Locale.ROOT, interval * 1.25, latency, timeout * 10)
            // An answered priority request lets a waiting one be sent at once, off the callback
            // thread.
            if (priorities.answered(device.address)) pulseTimer.execute { request(device.address, due = true) }
            Log.i(TAG, "link ${device.address}: ${linkParams[device.address]}")
        }
        override fun onPhyUpdate(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) = phy(device, txPhy, rxPhy, status)
        override fun onPhyRead(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) = phy(device, txPhy, rxPhy, status)
        private fun phyName(p: Int) = when (p) {
            BluetoothDevice.PHY_LE_1M -> "1M"
            BluetoothDevice.PHY_LE_2M -> "2M"
            BluetoothDevice.PHY_LE_CODED -> "coded"
            else -> "1M"
        }
        // Deduplicated because the update and read paths can report the same state.
        private fun phy(device: BluetoothDevice, tx: Int, rx: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val desc = if (tx == rx) phyName(tx) else "tx ${phyName(tx)} rx ${phyName(rx)}"
            // put returns the previous description, so the log entry is written only when the PHY
            // changed.
            val prev = linkPhy.put(device.address, desc)   // single atomic step
            if (prev != desc) { Log.i(TAG, "phy ${device.address}: $desc"); RelioLogRing.add("Ble", "link PHY $desc") }
        }
        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            Log.i(TAG, "mtu ${device.address} = $mtu")
            RelioLogRing.add("Ble", "link MTU $mtu")
            mtus[device.address] = mtu
            // An open pipe adopts the new MTU at once; a later pipe takes it from mtus.
            gattPipes[device.address]?.mtu = mtu
        }
        override fun onCharacteristicReadRequest(device: BluetoothDevice, request: Int, offset: Int, ch: BluetoothGattCharacteristic) {
            val s = server ?: return
            if (ch.uuid == PSM_CHAR) {
                links.used(device.address)
                // The PSM is served at the read offset, so a long read in parts gets consistent
                // bytes.
                s.sendResponse(device, request, BluetoothGatt.GATT_SUCCESS, 0, OldAndroid.psmValue(psm, offset))
            } else s.sendResponse(device, request, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, null)
        }
        override fun onDescriptorWriteRequest(device: BluetoothDevice, request: Int, desc: BluetoothGattDescriptor,
                                              prepared: Boolean, responseNeeded: Boolean, offset: Int, data: ByteArray?) {
            val s = server ?: return
            if (desc.uuid == CCCD) links.used(device.address)
            if (desc.uuid == CCCD && desc.characteristic.uuid == WAKE_CHAR) {
                // Bit 0 of the CCCD value enables notifications: 01 00 turns them on, while 02 00,
                // an empty value or null turn them off.
                val on = data != null && data.isNotEmpty() && (data[0].toInt() and 0x01) == 1
                if (on) wakeSubscribers.add(device.address) else wakeSubscribers.remove(device.address)
                devices[device.address] = device            // kept for wake notifications
                Log.i(TAG, "wake notifications ${if (on) "on" else "off"} for ${device.address}")
            } else if (desc.uuid == CCCD && desc.characteristic.uuid == TX_CHAR) {
                val on = data != null && data.isNotEmpty() && (data[0].toInt() and 0x01) == 1
                if (on) {
                    txSubscribers.add(device.address)
                    // openPipe closes any earlier pipe for the device first.
                    openPipe(s, device)
                } else {
                    txSubscribers.remove(device.address)
                    gattPipes.remove(device.address)?.close()
                }
            }
            // Writes to other descriptors are acknowledged as well.
            if (responseNeeded) s.sendResponse(device, request, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
        /** Bytes from the phone on the RX characteristic go to the fallback pipe. */
        override fun onCharacteristicWriteRequest(device: BluetoothDevice, request: Int, ch: BluetoothGattCharacteristic,
                                                  prepared: Boolean, responseNeeded: Boolean, offset: Int, data: ByteArray?) {
            // Without an open pipe or a TX subscription the bytes are dropped, but the write is
            // still acknowledged.
            if (ch.uuid == RX_CHAR && data != null) {
                // Reuse the open pipe, or open one for a TX subscriber.
                val t = gattPipes[device.address]?.takeIf { !it.isClosed }
                    ?: server?.takeIf { txSubscribers.contains(device.address) }?.let { openPipe(it, device) }
                t?.received(data)
            }
            if (responseNeeded) server?.sendResponse(device, request, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // Tells the pipe the previous notification went out, so it can send the next.
            gattPipes[device.address]?.notificationSent()
        }
    }
    private var txChar: BluetoothGattCharacteristic? = null
    private var wakeChar: BluetoothGattCharacteristic? = null
    @Volatile private var serverOpenedAt = 0L

    /**
     * Starts advertising and serving if not yet running. [bluetoothCameOn]
     * tells that the call follows Bluetooth being turned on.
     */
    fun start(bluetoothCameOn: Boolean = false) {
      // Pipes returned by a failed start are closed outside the lock.
      synchronized(this) {
        // A plain start on a running peripheral keeps the flag; it is replaced on a new run or
        // when Bluetooth came on.
        if (!running || bluetoothCameOn) bluetoothJustOn = bluetoothCameOn
        startLocked()
      }.forEach { runCatching { it.close() } }
    }
    /**
     * Returns pipes the caller closes outside the lock; empty when already running, Bluetooth is
     * off, or the start succeeded.
     */
    private fun startLocked(): List<GattTransport> {
        if (running || !enabled) return emptyList()
        running = true
        // A new run offers the identity hint again.
        hintOff = false; hintSkip = false; hintFailures = 0
        return try {
            // Never throws; without L2CAP the start goes on and the listener is retried.
            startL2capOrRetry()
            startGatt()
            // Advertising starts only after the GATT server opened, because startGatt throws
            // otherwise.
            startAdvertising()
            scheduleHintRenewal()
            Log.i(TAG, "peripheral up, psm=$psm")
            emptyList()
        } catch (e: Throwable) {
            Log.e(TAG, "peripheral start failed", e)
            LinkLog.add("Bluetooth gateway did not start: ${e.javaClass.simpleName}: ${e.message}")
            // On failure everything is torn down, and the pipes go back to start for closing.
            stopLocked()
        }
    }

    fun stop() {
        // The pipes are closed outside the lock.
        synchronized(this) { stopLocked() }.forEach { runCatching { it.close() } }
    }

    private fun stopLocked(): List<GattTransport> {
        running = false
        // Invalidates any reopening loop still running.
        generation++
        advertising = false
        runCatching { adapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(advCallback) }
        startPending = false
        advSet = null
        hintRenewal?.cancel(false)
        hintRenewal = null
        // Closing the listener makes its accept throw; with running false the accept loop then
        // ends.
        runCatching { l2cap?.close() }
        l2cap = null
        l2capBroken = false
        serviceStatus = null
        // Pipes are collected before the map is cleared so the caller can close them after the
        // lock is released.
        val pipes = gattPipes.values.toList()
        gattPipes.clear()
        runCatching { server?.close() }
        server = null
        devices.clear()
        wakeSubscribers.clear()
        txSubscribers.clear()
        mtus.clear()
        pipeOnLe.clear()
        // With Bluetooth off, the link state is forgotten as well.
        if (!enabled) {
            leLinks.clear()
            links.clear()
            linkParams.clear()
            linkPhy.clear()
        }
        // With Bluetooth off, links shared with another app are released too.
        dropKeepers(force = !enabled)
        if (!enabled) priorities.forget()
        return pipes
    }

    /**
     * Opens the L2CAP listener and its accept loop. The loop runs only while
     * this socket is the current listener; when accept fails on it, the
     * listener is reopened.
     */
    private fun startL2cap() {
        // Runs only when enabled, so the adapter is present; the PSM is assigned by the system.
        val srv = adapter!!.listenUsingInsecureL2capChannel()
        l2cap = srv
        psm = srv.psm
        l2capBroken = false
        Thread({
            // A replaced listener fails the identity check, so its thread exits.
            while (running && l2cap === srv) {
                try {
                    val sock = srv.accept()
                    Log.i(TAG, "l2cap accepted from ${sock.remoteDevice.address}")
                    links.used(sock.remoteDevice.address)
                    onTransport(L2capTransport(sock))
                } catch (e: java.io.IOException) {
                    // A close by stop or by a replacement listener ends the loop quietly.
                    if (!running || l2cap !== srv) break
                        Log.w(TAG, "l2cap accept failed: ${e.message}; reopening the listener")
                        LinkLog.add("L2CAP listener failed; reopening")
                        // The reopen runs on this accept thread, and the loop ends after it.
                        runCatching { srv.close() }
                        reopenL2cap(srv)
                        break
                }
            }
        }, "l2cap-accept").start()
    }

    private fun startL2capOrRetry() {
        try { startL2cap(); return } catch (e: Exception) {
            // GATT and advertising go on without L2CAP; the listener is retried in the background.
            Log.w(TAG, "l2cap listener not opened at start: ${e.message}")
            LinkLog.add("L2CAP listener did not open (${e.javaClass.simpleName}: ${e.message}); serving GATT only and trying again")
            l2cap = null; psm = 0; l2capBroken = true
            // The generation is captured so a stop or restart in the meantime ends this loop.
            val g = generation
            Thread({ runCatching { reopenLoop(null, g) } }, "l2cap-reopen").start()
        }
    }

    /** Reopens the listener after [dead] failed, unless it was stopped or replaced meanwhile. */
    private fun reopenL2cap(dead: BluetoothServerSocket) {
        val g: Int
        // psm goes to zero while the listener is down.
        synchronized(this) { if (!running || l2cap !== dead) return; psm = 0; g = generation }
        reopenLoop(dead, g)
    }

    /**
     * Keeps reopening the listener with growing delays until it opens, or
     * until the gateway is stopped, restarted or the listener replaced.
     */
    private fun reopenLoop(dead: BluetoothServerSocket?, g: Int) {
        var attempt = 0
        while (true) {
            // Every attempt waits first, including the first, for L2capReopen.delayMs(attempt).
            Thread.sleep(L2capReopen.delayMs(attempt))
            val opened = runCatching {
                synchronized(this) {
                    // synchronized and runCatching are inline, so this return leaves reopenLoop
                    // entirely.
                    if (!running || g != generation || l2cap !== dead) return  // stopped, recovered or replaced meanwhile
                    // On success l2cap becomes the new socket, so later checks against dead fail
                    // and startL2cap clears l2capBroken.
                    startL2cap()
                }
            }
            val e = opened.exceptionOrNull()
            if (e == null) {
                // A failure at start is always reported, even when the first try succeeds; the
                // count is one-based, so attempt 0 logs 1 try.
                if (attempt > 0 || dead == null)
                    LinkLog.add("L2CAP listener open again after ${attempt + 1} tries")
                return
            }
            // Marks the listener broken only while this loop is still the one responsible for it.
            val stillBroken = synchronized(this) {
                (running && g == generation && l2cap === dead).also { if (it) l2capBroken = true }
            }
            if (!stillBroken) return
            // attempt numbers are logged one-based
            if (L2capReopen.logs(attempt))
                LinkLog.add("L2CAP reopen failed (try ${attempt + 1}): ${e.message}; trying again")
            attempt++
        }
    }

    private fun startGatt() {
        serverOpenedAt = SystemClock.elapsedRealtime()
        // A null server throws, which makes startLocked tear down the run.
        val s = manager.openGattServer(ctx, gattCallback)
            ?: throw java.io.IOException("no GATT server")
        server = s
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Readable PSM of the L2CAP listener.
        service.addCharacteristic(BluetoothGattCharacteristic(PSM_CHAR,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ))
        service.addCharacteristic(BluetoothGattCharacteristic(RX_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        val tx = BluetoothGattCharacteristic(TX_CHAR,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        txChar = tx
        val wake = BluetoothGattCharacteristic(WAKE_CHAR,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        wake.addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(wake)
        wakeChar = wake
        // Reset before addService so the 10 s wait in health counts from this request.
        serviceStatus = null
        serviceAskedAt = SystemClock.elapsedRealtime()
        if (!s.addService(service)) throw java.io.IOException("link service not added to the GATT server")

        // Checks the permissions the service was built with.
        securityCheck = LinkSecurity.check(service.characteristics.map { c ->
            c.uuid.toString() to (listOf(c.permissions) + c.descriptors.map { it.permissions })
        })
        if (securityCheck != "ok") {
            Log.e(TAG, "GATT security check: $securityCheck")
            LinkLog.add("GATT security check failed: $securityCheck")
        }
    }

    /** Result of the GATT permission check. */
    @Volatile var securityCheck: String? = "not started"
        private set

    /** Current state of the peripheral: server, service, listener and advertising. */
    @Synchronized
    fun health(nowMs: Long = SystemClock.elapsedRealtime()): PeripheralWatch.Health = when {
        !enabled -> PeripheralWatch.Health.OFF
        !running -> PeripheralWatch.Health.NOT_RUNNING
        server == null -> PeripheralWatch.Health.NO_SERVER
        // A refused service counts as missing.
        serviceStatus.let { it != null && it != BluetoothGatt.GATT_SUCCESS } -> PeripheralWatch.Health.NO_SERVICE
        // No onServiceAdded after 10 s: look the service up on the server.
        serviceStatus == null && nowMs - serviceAskedAt > 10_000 &&
            runCatching { server?.getService(SERVICE) }.getOrNull() == null ->
            PeripheralWatch.Health.NO_SERVICE
        l2capBroken -> PeripheralWatch.Health.NO_LISTENER
        // A start still waiting for its callback counts as advertising.
        !advertising && !startPending -> PeripheralWatch.Health.NOT_ADVERTISING
        else -> PeripheralWatch.Health.OK
    }

    /**
     * Stops and starts advertising again, without replacing the GATT server
     * or the listener.
     */
    @Synchronized
    fun restartAdvertising() {
        // Nothing is done while a start is pending, so no second set is started on top of it.
        if (!running || !enabled || startPending) return
        // This stop is ours and must not be reported as the system's.
        stoppingOurselves = true
        runCatching { adapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(advCallback) }
        // Cleared first, because startAdvertising returns at once while a set is known.
        advSet = null
        advertising = false
        runCatching { startAdvertising() }.onFailure {
            LinkLog.add("advertising start failed: ${it.message}")
        }
    }

    private fun advParams() = AdvertisingSetParameters.Builder()
        .setLegacyMode(true)
        .setConnectable(true)
        .setScannable(true)
        .setInterval(if (slow) 400 else 160)  // 250 ms slow / 100 ms
        .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
        .build()

    private fun startAdvertising() {
        // At most one set, whether running or pending.
        if (advSet != null || startPending) return
        val adv = adapter!!.bluetoothLeAdvertiser ?: throw java.io.IOException("no advertiser")
        val params = advParams()
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(SERVICE))
            .setIncludeDeviceName(false)
            .build()
        // The identity hint, if any, goes into the scan response.
        val scanResponse = scanResponse()
        // Set before the call and cleared by the started callback, or here if the call throws.
        startPending = true
        // Records whether the hint went out, so the started callback knows a refusal is about the
        // hint.
        startedWithHint = scanResponse.serviceData.isNotEmpty()
        try {
            adv.startAdvertisingSet(params, data, scanResponse, null, null, advCallback)
        } catch (e: Throwable) {
            startPending = false
            throw e
        }
    }

    /** Scan response with the identity hint for the current slot, or empty without a key or hint. */
    private fun scanResponse(): AdvertiseData {
        val b = AdvertiseData.Builder().setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
        // While the hint is off or skipped, the scan response is empty.
        if (hintOff || hintSkip) return b.build()
        val key = runCatching { hintKey?.invoke() }.getOrNull() ?: return b.build()
        val now = System.currentTimeMillis()
        val hint = runCatching { LinkHint.now(key, now) }.getOrNull() ?: return b.build()
        // The slot comes from the same instant as the hint, so a later compare against the current
        // slot shows when it is outdated.
        hintSlot = LinkHint.slot(now)
        return b.addServiceData(ParcelUuid(SERVICE), hint).build()
    }

    // Hint slots follow wall-clock time; the renewal runs just after each slot starts.
    @Volatile private var hintRenewal: java.util.concurrent.ScheduledFuture<*>? = null
    private fun scheduleHintRenewal() {
        hintRenewal?.cancel(false)
        // Runs one second after the next slot starts; example: 4000 ms to the next slot gives a
        // delay of 5000 ms.
        val delay = LinkHint.msToNextSlot(System.currentTimeMillis()) + 1000
        hintRenewal = runCatching {
            pulseTimer.schedule({
                renewHint()
                // Rescheduled only while running, under the lock that stopLocked holds when it
                // cancels the renewal.
                synchronized(this) { if (running) scheduleHintRenewal() }
            }, delay, java.util.concurrent.TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    /** Replaces only the scan response; the advertisement is not restarted. */
    @Synchronized
    private fun renewHint() {
        // Nothing is renewed once the hint is off for this run, or while a start is pending.
        if (!running || hintOff || startPending) return
        val set = advSet ?: return
        // A skipped hint is offered again in the new slot.
        hintSkip = false
        runCatching { set.setScanResponseData(scanResponse()) }
            .onFailure { LinkLog.add("identity hint not renewed: ${it.message}") }
    }

    /** Puts the current slowness into [set]'s parameters. */
    internal fun applyInterval(set: AdvertisingSet) {
        // Recorded before the change is tried, so a failed change is not retried on every start.
        startedSlow = slow
        // Parameters are changed while the set is disabled.
        runCatching {
            // Disable, then set parameters, then enable again.
            set.enableAdvertising(false, 0, 0)
            set.setAdvertisingParameters(advParams())
            set.enableAdvertising(true, 0, 0)
        }.onFailure { LinkLog.add("advertising interval not changed: ${it.message}") }
    }

    @Synchronized
    fun setSlowAdvertising(on: Boolean) {
        if (slow == on) return
        slow = on
        // While stopped, the new value only takes effect at the next start through advParams.
        if (!running) return
        LinkLog.add("advertising every ${if (on) "~250" else "~100"} ms")
        advSet?.let(::applyInterval)
    }

    /** Restarts advertising if it was stopped; otherwise renews an outdated hint. */
    @Synchronized
    fun ensureAdvertising() {
        if (!running || !enabled || startPending) return
        // While advertising, only the hint is renewed, and only once its slot has passed.
        if (advertising) {
            if (!hintOff && !hintSkip && hintKey != null && advSet != null &&
                hintSlot != LinkHint.slot(System.currentTimeMillis())) renewHint()
            return
        }
        // A known but disabled set is enabled again instead of starting a new one.
        advSet?.let {
            LinkLog.add("advertising was off: enabling it again")
            runCatching { it.enableAdvertising(true, 0, 0) }
            return
        }
        LinkLog.add("advertising was off: starting it")
        runCatching { startAdvertising() }.onFailure {
            LinkLog.add("advertising start failed: ${it.message}")
        }
    }

    /**
     * Notifies the wake characteristic of the device at [address]. Only
     * possible while it is connected to our GATT server and subscribed in
     * this run. Returns the outcome as text.
     */
    fun wake(address: String): String {
        val g = server ?: return "no GATT server"
        val ch = wakeChar ?: return "no wake characteristic"
        // Subscriptions are cleared on stop, so a subscription from an earlier run does not count.
        if (address !in wakeSubscribers) return "not subscribed in this run"
        val d = devices[address] ?: return "no GATT connection"
        return runCatching {
            if (GattCompat.notify(g, d, ch, byteArrayOf(1)) == BluetoothGatt.GATT_SUCCESS) "sent" else "refused by Bluetooth"
        }.getOrElse { "failed: ${it.javaClass.simpleName}" }
    }

    /** Notifies the wake characteristic of every connected device and reports each outcome. */
    fun wakeUnlinked(): String {
        val g = server ?: return "no GATT server"
        val ch = wakeChar ?: return "no wake characteristic"
        // Unlike wake, devices that have not subscribed are notified too; each entry reads like
        // "<short address> woken (subscribed)".
        if (devices.isEmpty()) return "no GATT connection to wake"
        return devices.values.joinToString(", ") { d ->
            val why = if (d.address in wakeSubscribers) "subscribed"
                      else "not subscribed in this run"
            LinkLog.short(d.address) + " " + runCatching {
                if (GattCompat.notify(g, d, ch, byteArrayOf(1)) == BluetoothGatt.GATT_SUCCESS)
                    "woken ($why)" else "not woken: refused by Bluetooth ($why)"
            }.getOrElse { "failed (${it.javaClass.simpleName})" }
        }
    }

    /** Opens a GATT client connection over LE to [address] and calls [onUp] when it is up. */
    private fun openLe(address: String, onUp: (BluetoothGatt) -> Unit) {
        // One client connection per address; a second call while one exists does nothing.
        if (!running || !BluetoothAdapter.checkBluetoothAddress(address) || keepers.containsKey(address)) return
        val dev = runCatching { adapter?.getRemoteDevice(address) }.getOrNull() ?: return
        links.opening(address)
        runCatching {
            // Direct connection, with autoConnect false.
            keepers[address] = dev.connectGatt(ctx, false, object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> { keeperUp.add(address); onUp(g) }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            keeperUp.remove(address)
                            // Only this connection's own entry is removed.
                            if (keepers[address] === g) keepers.remove(address)
                            runCatching { g.close() }
                            links.notOpened(address)
                        }
                    }
                }
            }, BluetoothDevice.TRANSPORT_LE)
        }.onFailure { Log.w(TAG, "LE link not opened: ${it.message}") }
    }

    /** Holds an LE link to [address]. A link opened by another app is used, not held. */
    fun holdLe(address: String) {
        held.add(address)
        // A keeper that is already up only gets its priority requested.
        if (address in keeperUp) { request(address); return }
        if (links.isShared(address)) {
            LinkLog.add("LE link to ${LinkLog.short(address)} is another app's: used, not held")
            return
        }
        openLe(address) { request(address); LinkLog.add("LE link held to ${LinkLog.short(address)}") }
    }

    /**
     * Releases the LE link to [address]. A link shared with another app is
     * closed only with [force].
     */
    fun releaseLe(address: String, force: Boolean = false) {
        // The session ends only for an address that was held.
        if (held.remove(address)) links.sessionEnded(address)
        wantedPriority.remove(address)
        // A shared link keeps its keeper unless forced.
        if (force || !links.isShared(address)) {
            links.notOpened(address)
            keepers.remove(address)?.let { g -> keeperUp.remove(address); runCatching { g.disconnect(); g.close() } }
        }
    }

    /**
     * Opens a short LE link to [address] when none exists, and releases it
     * again unless it gets held meanwhile.
     */
    fun pulseLe(address: String) {
        // Skipped when the address is held or a connection to it already exists.
        if (!LinkPolicy.pulseLeLink(true, address in held, keepers.containsKey(address) || address in leLinks)) return
        if (links.isAnothers(address)) return
        openLe(address) {
            LinkLog.add("LE pulse to ${LinkLog.short(address)}")
            // Released 3 s after coming up unless it got held in the meantime.
            pulseTimer.schedule({ if (address !in held) releaseLe(address) }, 3_000, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        // If the connection never comes up, nothing stays open.
        pulseTimer.schedule({
            // Also releases it if it was never held and never came up within 10 s.
            if (address !in held && address !in keeperUp) releaseLe(address)
        }, 10_000, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /** Closes the idle LE connection to [address] unless another app uses it. */
    fun closeLeConnection(address: String) {
        val g = server ?: return
        val d = devices[address] ?: return
        if (address in leLinks) {
            if (links.isShared(address)) {
                LinkLog.add("the idle LE connection to ${LinkLog.short(address)} is another app's: left as it is")
                return
            }
            // Drops the server-side connection; the disconnect callback then clears the device.
            runCatching { g.cancelConnection(d) }
            LinkLog.add("closed the idle LE connection to ${LinkLog.short(address)}")
        }
    }

    /** Releases the LE links we opened. */
    fun dropKeepers(force: Boolean = false) {
        // Keys are copied first, because releaseLe removes entries from keepers and held.
        (held + keepers.keys).toList().forEach { releaseLe(it, force) }
        held.clear()
    }

    fun sharedBy(address: String) {
        // Logged on the first report only.
        if (links.told(address))
            LinkLog.add("LE link to ${LinkLog.short(address)}: the iPhone shares it with another app")
    }

    fun ownBy(address: String): Boolean {
        val mine = links.toldOwn(address)
        if (mine) LinkLog.add("LE link to ${LinkLog.short(address)}: the iPhone opened it for RELIO")
        return mine
    }

    fun renewForHeldLink(sessions: Set<String>, bonded: Set<String>) {
        if (!running || !advertising || startPending) return
        // null when no renewal is due; otherwise the address and the renewal number.
        val (addr, n) = links.renewalDue(sessions, bonded) ?: return
        LinkLog.add("an LE link to ${LinkLog.short(addr)} without a RELIO session: a new advertising set ($n of ${LeLinks.RENEW_AT_MS.size})")
        restartAdvertising()
    }

    /**
     * Sets the wanted connection priority for [address]. On a link shared
     * with another app, a balanced want is dropped rather than requested.
     */
    fun tune(address: String, high: Boolean) {
        if (links.isShared(address)) {
            if (!high) { wantedPriority.remove(address); return }
            // A high want on a held shared link without a keeper opens one and requests once it is
            // up.
            if (held.contains(address) && address !in keeperUp) { wantedPriority[address] = 1; openLe(address) { request(address) }; return }
        }
        wantedPriority[address] = if (high) 1 else 0
        if (address in keeperUp && held.contains(address)) request(address)
    }

    /**
     * Requests the wanted connection priority on the keeper connection, as
     * paced by [priorities]; a request not yet due is retried later.
     */
    private fun request(address: String, due: Boolean = false) {
        val g = keepers[address] ?: return
        if (address !in keeperUp || !held.contains(address)) return
        // No stored want counts as balanced.
        val high = (wantedPriority[address] ?: 0) == 1
        // On another app's link only a high priority is requested.
        if (!high && links.isShared(address)) return
        // A due retry goes through priorities.due; a new want goes through priorities.want.
        val step = if (due) priorities.due(address, SystemClock.elapsedRealtime())
                   else priorities.want(address, high, SystemClock.elapsedRealtime())
        if (step.send) {
            runCatching { g.requestConnectionPriority(if (high) BluetoothGatt.CONNECTION_PRIORITY_HIGH else BluetoothGatt.CONNECTION_PRIORITY_BALANCED) }
            Log.i(TAG, "link priority ${if (high) "high" else "balanced"} requested")
            // Zero or more means an earlier request is still unanswered; 1500 is shown as "1.5 s".
            if (step.unansweredMs >= 0)
                LinkLog.add("link priority ${if (high) "high" else "balanced"} requested while the request of " +
                    "%.1f s ago is unanswered".format(step.unansweredMs / 1000.0))
        } else if (step.retryInMs >= 0) {
            Log.i(TAG, "link priority ${if (high) "high" else "balanced"} in ${step.retryInMs} ms " +
                "(after the last request's answer or its pause)")
            pulseTimer.schedule({ request(address, due = true) }, step.retryInMs,
                java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    fun untune(address: String) = tune(address, false)

    private fun openPipe(s: BluetoothGattServer, device: BluetoothDevice): GattTransport {
        // At most one pipe per device; the old one is closed before the new one is made.
        gattPipes.remove(device.address)?.close()
        val t = GattTransport(s, device, txChar!!)
        // Without a reported MTU, the default of 23 is used.
        t.mtu = mtus[device.address] ?: 23
        // Whether an LE link was up at open time decides in onAcl which link change ends this
        // pipe.
        pipeOnLe[device.address] = device.address in leLinks
        // When the peer restarts its side, a fresh pipe takes over with the first bytes.
        t.onPeerRestart = { data -> openPipe(s, device).received(data) }
        gattPipes[device.address] = t
        Log.i(TAG, "gatt fallback pipe opened for ${device.address}")
        onTransport(t)
        return t
    }

    companion object {
        const val TAG = "Tether"
        val SERVICE: UUID = UUID.fromString("5ABF5C3C-2BF1-4B1C-9E8E-5D153F835BD5")
        /** Readable L2CAP PSM. */
        val PSM_CHAR: UUID = UUID.fromString("6C0D1EB1-67F4-4181-9752-9CC90D6EFF88")
        // GATT fallback pipe.
        val RX_CHAR: UUID = UUID.fromString("214E1CD9-F397-4A0F-BB6C-ED1D8C7A38A5")  // phone -> link
        val TX_CHAR: UUID = UUID.fromString("7BA52139-0888-4234-A49D-0271E0F2A647")  // link -> phone
        /**
         * Standard Client Characteristic Configuration descriptor, 0x2902 on the Bluetooth base
         * UUID.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Wake notifications to the connected phone. */
        val WAKE_CHAR: UUID = UUID.fromString("9A3F1C52-7E0B-4D8A-B1E6-2C5D4F7A8E31")
    }
}
