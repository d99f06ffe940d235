package com.ralvotec.relio

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.SystemClock
import java.security.SecureRandom
import org.json.JSONObject

/**
 * A Wi-Fi Direct group owned by this phone, opened with a saved network
 * name and passphrase so that other phones can join it.
 */
class LocalWifiGroup(
    private val ctx: Context,
    private val prefs: SharedPreferences,
    private val handler: Handler,
    private val changed: () -> Unit,
) {

    @Volatile
    var enabled: Boolean = prefs.getBoolean(SETTING, false)
        private set

    private val manager = ctx.getSystemService(WifiP2pManager::class.java)
    private val wifi = ctx.getSystemService(WifiManager::class.java)
    private var channel: WifiP2pManager.Channel? = null

    /** Until when a group is being built. */
    private var formingUntil = 0L

    /** When the wifi radio went off, or 0. */
    private var wifiOffSince = 0L

    /** No new attempt starts before this time. */
    private var retryAt = 0L

    /** Consecutive failures since the last success or reset. */
    private var failures = 0

    /** Why a group could not be opened, or null. */
    @Volatile
    var failure: String? = null
        private set

    /** A group exists and is being shared. */
    @Volatile
    var up: Boolean = false
        private set

    /** Whether the current failure will not go away by waiting. */
    val hardFailure: Boolean
        get() = hard(failure, manager == null)

    /**
     * The saved network name and passphrase. New ones are made and saved
     * when they are missing or invalid.
     */
    fun credentials(): JSONObject {
        var ssid = prefs.getString(NAME, null)
        var pass = prefs.getString(PASS, null)
        // Both values are replaced together, even if only one is invalid, so the saved pair always
        // matches.
        if (!validName(ssid) || !validPass(pass)) {
            ssid = newName()
            pass = newPass()
            prefs.edit()
                .putString(NAME, ssid)
                .putString(PASS, pass)
                .apply()
        }
        return JSONObject()
            .put("ssid", ssid)
            .put("pass", pass)
            .put("sae", false)
            .put("fixed", true)
    }

    /** What the leader screen shows. */
    fun now(): JSONObject {
        // The order of checks matters: a group that is up shows "on" even if an old failure is
        // still set.
        val state = when {
            !enabled -> "off"
            up -> "on"
            failure != null -> "waiting"
            else -> "starting"
        }
        val view = JSONObject().put("state", state)
        if (state == "waiting") {
            view.put("why", why(failure))
        }
        // Credentials are shared only while the group is up.
        if (enabled && up) {
            view.put("wifi", credentials())
        }
        return view
    }

    /** Turns the group on or off. */
    fun enable(on: Boolean) {
        prefs.edit().putBoolean(SETTING, on).apply()
        enabled = on
        // Counters and the retry time are cleared, so a new "on" starts at once instead of waiting
        // out an old back-off.
        failures = 0
        busy = 0
        retryAt = 0L
        failure = null
        handler.post { if (on) update() else stop() }
    }

    private fun channel(manager: WifiP2pManager): WifiP2pManager.Channel {
        // The channel is made once and reused. When the framework drops it, it is cleared so the
        // next call opens a new one.
        return channel ?: manager.initialize(ctx, handler.looper) {
            channel = null
            up = false
            changed()
        }.also { channel = it }
    }

    /** Busy answers in a row while creating a group. */
    private var busy = 0

    fun update() {
        if (!enabled) {
            return
        }
        val manager = this.manager ?: run {
            fail("wifi")
            return
        }
        if (!LocalFileHotspot.permitted(ctx)) {
            fail("permission")
            return
        }
        if (!LocalFileHotspot.locationReady(ctx)) {
            fail("location")
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Without a WifiManager the state is unknown, and an unknown state never blocks an
        // attempt.
        val state = wifi?.wifiState ?: WifiManager.WIFI_STATE_UNKNOWN

        // Remember when the radio went off.
        wifiOffSince = when (state) {
            // Keep the first time the radio was seen off, so the off time keeps growing across
            // calls instead of restarting at zero.
            WifiManager.WIFI_STATE_DISABLED -> wifiOffSince.takeIf { it != 0L } ?: now
            else -> 0L
        }

        // For example, Wi-Fi seen off at t=10,000 and checked again at t=13,000 gives 3,000 ms,
        // which counts as off. Earlier checks only wait and look again each second.
        when (wifiVerdict(state, if (wifiOffSince != 0L) now - wifiOffSince else 0)) {
            WIFI_OFF -> {
                fail(WIFI_OFF)
                return
            }
            "wait" -> {
                // The radio is changing state. Look again in a second.
                handler.postDelayed({ update() }, 1000L)
                return
            }
        }

        val channel = channel(manager)

        manager.requestGroupInfo(channel) { group ->
            if (!enabled) {
                return@requestGroupInfo
            }
            val ssid = prefs.getString(NAME, null)

            // Only a group named with the saved name counts as up. A group with only the prefix is
            // removed and created again.
            if (group != null && group.isGroupOwner() && group.getNetworkName() == ssid) {
                // Listeners hear only a change of state, not every poll.
                if (!up || failure != null) {
                    up = true
                    failure = null
                    failures = 0
                    changed()
                    return@requestGroupInfo
                }
                return@requestGroupInfo
            }

            if (up) {
                up = false
                changed()
            }

            val time = SystemClock.elapsedRealtime()

            // A group is still being created.
            if (time < formingUntil) {
                return@requestGroupInfo
            }

            // Wait for the scheduled retry.
            if (time < retryAt) {
                return@requestGroupInfo
            }

            // Do not open a second group over an unknown one.
            if (group != null && !ours(group.isGroupOwner(), group.getNetworkName(), ssid)) {
                fail("wifi")
                return@requestGroupInfo
            }

            // Replace a group of ours before creating it again.
            if (group != null) {
                // Creation goes ahead even when removal fails.
                remove(manager, channel) { create(manager, channel) }
            } else {
                create(manager, channel)
            }
        }
    }

    private fun create(manager: WifiP2pManager, channel: WifiP2pManager.Channel) {
        if (!enabled) {
            return
        }
        val creds = credentials()
        val config = WifiP2pConfig.Builder()
            .setNetworkName(creds.getString("ssid"))
            .setPassphrase(creds.getString("pass"))
            // 2.4 GHz band.
            .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
            .enablePersistentMode(false)
            .build()

        // Set before the request, so that polls arriving while the group is forming leave it alone
        // for 15 s.
        formingUntil = SystemClock.elapsedRealtime() + FORMING_MS

        manager.createGroup(channel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                busy = 0
                if (!enabled) {
                    stop()
                    return
                }
                // Read the group once it has come up.
                handler.postDelayed({ update() }, 1500L)
            }

            override fun onFailure(reason: Int) {
                // A failed attempt releases the forming window, so the retry time alone decides
                // when to try again.
                formingUntil = 0L
                // With a limit of 6, five busy answers in a row are retried and the sixth counts
                // as a failure.
                if (transient(reason) && ++busy < BUSY_LIMIT) {
                    // The framework is busy. Try again shortly.
                    retryAt = SystemClock.elapsedRealtime() + 1000
                    // Posted 100 ms after the retry time, so the next poll has already passed it.
                    handler.postDelayed({ update() }, 1100L)
                    return
                }
                busy = 0
                // An unsupported device reports "wifi". Any other error reports "failed", which
                // counts as hard.
                fail(if (reason == WifiP2pManager.P2P_UNSUPPORTED) "wifi" else "failed")
            }
        })
    }

    private fun remove(
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        then: () -> Unit,
    ) {
        manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() = then()

            // A busy removal gets one more second before going on. Other errors go on at once.
            override fun onFailure(reason: Int) {
                if (transient(reason)) {
                    handler.postDelayed({ then() }, 1000L)
                } else {
                    then()
                }
            }
        })
    }

    private fun fail(reason: String) {
        failure = reason
        up = false
        // Back off exponentially, up to two minutes.
        retryAt = SystemClock.elapsedRealtime() + minOf(120_000L, 5_000L shl minOf(failures, 5))
        failures++
        changed()
    }

    /**
     * Removes this app's group once the feature is off, or while it is on when [closing] (the
     * service stops). A busy removal is retried up to ten times.
     */
    internal fun stop(attempt: Int = 0, closing: Boolean = false) {
        up = false
        formingUntil = 0L

        val manager = this.manager ?: run {
            changed()
            return
        }
        val channel = channel(manager)

        manager.requestGroupInfo(channel) { group ->
            if (enabled && !closing) {
                return@requestGroupInfo // a change must not stop what it just started
            }
            if (group == null ||
                !ours(group.isGroupOwner(), group.getNetworkName(),
                    prefs.getString(NAME, null))
            ) {
                changed()
                return@requestGroupInfo
            }

            manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = changed()

                override fun onFailure(reason: Int) {
                    if (transient(reason) && attempt < 10) {
                        // A retry is dropped if the feature was turned back on during the delay, unless closing.
                        handler.postDelayed({ if (!enabled || closing) stop(attempt + 1, closing) }, 1000L)
                    } else {
                        changed()
                    }
                }
            })
        }
    }

    /** Checks whether a group is still needed. */
    fun recheck() {
        handler.post { if (enabled) update() else stopIfOursRuns() }
    }

    private fun stopIfOursRuns() {
        val manager = this.manager ?: return
        // No channel is opened here. If none exists yet, nothing is checked.
        val channel = this.channel ?: return
        manager.requestGroupInfo(channel) { group ->
            if (!enabled && group != null && ours(group.isGroupOwner(), group.getNetworkName(),
                    prefs.getString(NAME, null))
            ) {
                stop()
            }
        }
    }

    /** Removes the group when the service stops. */
    fun close() {
        handler.post { if (enabled) stop(closing = true) }
    }

    /** What to do with the group after the lab setting is read. */
    enum class Check { RECHECK, TURN_OFF, NONE }

    companion object {
        const val SETTING = "local_wifi_group"
        const val NAME = "local_wifi_group_name"
        const val PASS = "local_wifi_group_pass"
        const val WIFI_OFF = "wifi-off"

        /** How long Wi-Fi must be off before it counts as a failure. */
        const val WIFI_OFF_MS = 3_000L

        /** Characters for names and passphrases, without look-alikes. */
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"

        /** Names of the groups this app creates begin with this. */
        const val PREFIX = "DIRECT-RL-RELIO-"

        /** Busy answers in a row before creating a group counts as failed. */
        const val BUSY_LIMIT = 6

        /** How long a new group is given to come up before another attempt. */
        private const val FORMING_MS = 15_000L

        /**
         * The lab setting being off while the group is on forces it off. Otherwise the group is
         * rechecked unless a start was requested.
         */
        fun check(lab: Boolean, enabled: Boolean, start: Boolean = false): Check = when {
            !lab && enabled -> Check.TURN_OFF
            start -> Check.NONE
            else -> Check.RECHECK
        }

        /**
         * Whether a group is one this app created: owned by this phone and
         * named as saved or with the app's prefix.
         */
        fun ours(owner: Boolean, name: String?, current: String?): Boolean {
            if (!owner || name == null) return false
            // The saved name counts as ours even without the prefix.
            if (name == current) return true
            return name.startsWith(PREFIX)
        }

        /** A new network name with the app's prefix. */
        fun newName(random: SecureRandom = SecureRandom()): String =
            PREFIX + (1..4).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

        /** A new sixteen-character passphrase. */
        fun newPass(random: SecureRandom = SecureRandom()): String =
            (1..16).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

        /** Eight to sixty-three printable ASCII characters. */
        fun validPass(pass: String?): Boolean =
            pass != null && pass.length in 8..63 && pass.all { it.code in 0x20..0x7e }

        /** A network prefix and a name of at most thirty-two bytes. */
        fun validName(name: String?): Boolean {
            name ?: return false
            // Checks the UTF-8 byte length, so multibyte characters count for more. A new name
            // such as the prefix plus 4 characters is 20 bytes.
            return name.toByteArray().size <= 32 && name.matches(Regex("DIRECT-[A-Za-z0-9]{2}.*"))
        }

        /**
         * Whether to wait for the radio, report it as off, or go on (null).
         */
        fun wifiVerdict(state: Int, offFor: Long): String? = when (state) {
            // A radio that is changing state, or has been off for less than WIFI_OFF_MS, is waited
            // for.
            WifiManager.WIFI_STATE_DISABLING -> "wait"
            WifiManager.WIFI_STATE_DISABLED -> if (offFor >= WIFI_OFF_MS) WIFI_OFF else "wait"
            WifiManager.WIFI_STATE_ENABLING -> "wait"
            else -> null
        }

        /**
         * Only a busy framework is worth retrying. Every other reason fails straight away.
         */
        fun transient(reason: Int): Boolean =
            reason == WifiP2pManager.BUSY

        /** Whether the failure will not go away by waiting. */
        fun hard(failure: String?, managerMissing: Boolean): Boolean =
            failure == "failed" || failure == WIFI_OFF || (failure == "wifi" && managerMissing)

        /** The reason shown for a failure. */
        fun why(failure: String?): String? = when (failure) {
            "wifi-off" -> "wifi"
            else -> failure
        }
    }
}
