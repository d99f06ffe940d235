/*
 * Lists the shell actions of the remote page, maps a raw shell command to the action it belongs
 * to, and reports each action's state on this phone as JSON. items reads the phone's state once,
 * up front: audio hub, call-sound store, tethering, settings and saved prefs. Most of those reads
 * fall back to a default when they throw. It then walks ALL in order and builds one Item per
 * action, dropping never-record when it should be hidden. json wraps that list for the page.
 */
package com.ralvotec.relio

import android.provider.Settings
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.helper.MicPath
import com.ralvotec.relio.callsound.CallSoundMethods
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shell actions shown on the remote page, each with the state it is in on this phone.
 */
object RelioShellActions {

    enum class Group(val title: Int) { SOUND(R.string.st_call_sound), CONNECTION(R.string.rd_do_connection), INTERNET(R.string.rd_do_internet), PERMISSIONS(R.string.rd_do_permissions), NEVER(R.string.rd_do_never) }

    /**
     * id is the key that items switches on and that Item.json sends; title is a string resource
     * id.
     */
    data class Action(val id: String, val group: Group, val symbol: String, val title: Int)

    /**
     * The order here is the order of the items on the page. Both ringer and mobile-data have no
     * case in items, so they always report IDLE.
     */
    val ALL = listOf(
        Action("helper-start", Group.SOUND, "waveform", R.string.rd_do_helper),
        Action("audio-read", Group.SOUND, "eye", R.string.rd_do_audio_read),
        Action("audio-route", Group.SOUND, "route", R.string.rd_do_audio_route),
        Action("mic-mute", Group.SOUND, "mic", R.string.rd_do_mic),
        Action("after-restart", Group.CONNECTION, "power", R.string.rd_do_restart),
        Action("background", Group.CONNECTION, "battery", R.string.rd_do_background),
        Action("debugging", Group.CONNECTION, "gears", R.string.rd_do_debugging),
        Action("hotspot", Group.INTERNET, "wifi", R.string.rd_do_hotspot),
        Action("vpn", Group.INTERNET, "globe", R.string.rd_do_vpn),
        Action("mobile-data", Group.INTERNET, "antenna", R.string.rd_do_data),
        Action("grants", Group.PERMISSIONS, "hand", R.string.rd_do_grants),
        Action("ringer", Group.PERMISSIONS, "bell", R.string.rd_do_ringer),
        Action("carrier-menus", Group.PERMISSIONS, "number", R.string.rd_do_carrier_menus),
        Action("never-record", Group.NEVER, "record", R.string.rd_do_never_record),
    )

    /**
     * A linear scan that returns null for an unknown id.
     */
    fun action(id: String): Action? = ALL.firstOrNull { it.id == id }

    /**
     * The action id a command belongs to, from its verbatim text: an exact match or the first prefix
     * that fits. FAMILIES is ordered so the more specific prefix answers first (`input keyevent`
     * before a bare `input`).
     */
    fun family(command: String): String? = FAMILIES.firstOrNull { command == it.first || command.startsWith(it.first) }?.second

    /**
     * Lookup takes the first entry that matches, so a broad prefix must come after every narrower
     * one. For example, "dumpsys tethering x" reaches the hotspot entry before the bare "dumpsys"
     * entry, which would give audio-read. Likewise, "settings get global boot_count" gives
     * helper-start, not mobile-data. A command that matches no entry gives null.
     */
    val FAMILIES: List<Pair<String, String>> = listOf(
        "dumpsys audio" to "audio-read",
        "dumpsys media.audio_policy" to "audio-read",
        "dumpsys media.audio_flinger" to "audio-read",
        "dumpsys telecom" to "audio-read",
        "dumpsys telephony.registry" to "audio-read",
        "dumpsys thermalservice" to "audio-read",
        "dumpsys tethering" to "hotspot",
        "dumpsys bluetooth_manager" to "hotspot",
        "dumpsys window" to "carrier-menus",
        "dumpsys" to "audio-read",
        "getprop" to "audio-read",
        "logcat" to "audio-read",
        "input keyevent KEYCODE_ENDCALL" to "audio-route",
        "input" to "carrier-menus",
        "uiautomator" to "carrier-menus",
        "app_process" to "helper-start",
        "pkill" to "helper-start",
        "rm -f" to "helper-start",
        "tail" to "helper-start",
        "sh -c" to "audio-read",
        "content call" to "helper-start",
        "settings get global boot_count" to "helper-start",
        "settings get global adb_allowed_connection_time" to "debugging",
        "settings get global mobile_data" to "mobile-data",
        "settings get global data_roaming" to "mobile-data",
        "settings get global multi_sim_data_call" to "mobile-data",
        "settings get global airplane_mode_on" to "mobile-data",
        "settings get global bluetooth_on" to "mobile-data",
        "settings get global" to "mobile-data",
        "svc data" to "mobile-data",
        "svc wifi" to "mobile-data",
        "svc bluetooth" to "mobile-data",
        "cmd connectivity airplane-mode" to "mobile-data",
        "cmd phone" to "mobile-data",
        "cmd deviceidle" to "background",
        "appops set" to "grants",
        "appops get" to "grants",
        "pm grant" to "grants",
        "cmd role" to "grants",
        "am start" to "grants",
    )

    /**
     * The state of every action on this phone; reads that fail count as off (or, for never-record,
     * as on, which hides the row).
     */
    fun items(app: TetherApp): List<Item> {
        val helper = app.hub.helper
        val audio = app.hub.audio
        val running = runCatching { audio.running }.getOrDefault(false)
        // when the newest call-sound evidence from a real call was taken
        val lastCall = runCatching { CallSoundMethods.store(app).all().firstOrNull { it.source == "call" }?.at }.getOrNull()
        // This is true only when the interfaces can be read and wifi tethering shows in them; a
        // null read counts as false.
        val hotspot = TetherInterfaces.read(app)?.let { TetherInterfaces.wifiTethering(it) } == true
        val sharing = runCatching { app.hub.share.sharing }.getOrDefault(false)
        val debugging = runCatching {
            // Any one of wireless adb, USB debugging or an open adb TCP port is enough to count as
            // on.
            Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0) == 1 ||
                Adb.usbDebugging(app) ||
                Adb.tcpOpen(app)
        }.getOrDefault(false)
        // The saved grants report is JSON. A missing report, unparseable text, or an "at" of zero
        // or less all give null, which shows grants as IDLE.
        val grantsAt = RelioSetup.prefs(app).getString("grants_report", null)
            ?.let { report -> runCatching { JSONObject(report).optLong("at", 0L) }.getOrNull()?.takeIf { it > 0L } }
        // A failed read leaves this null, and after-restart treats null as on, because it only
        // checks for false.
        val autostart = runCatching { GatewayPrereqsLive.autostart(app) }.getOrNull()

        fun on(value: Boolean) = if (value) State.ON else State.OFF
        // USED means there is a recorded time; IDLE means nothing was seen.
        fun used(at: Long?) = if (at != null) State.USED else State.IDLE

        // mapNotNull lets a case return null to remove its row from the output.
        return ALL.mapNotNull { action ->
            when (action.id) {
                "audio-route" -> Item(action, if (running) State.ON else used(lastCall), lastCall)
                "audio-read" -> Item(action, if (running) State.ON else used(lastCall), lastCall)
                "mic-mute" -> Item(action, on(audio.mic != MicPath.Setting.OPEN))
                "helper-start" -> Item(action, on(runCatching { helper.usable() }.getOrDefault(false)))
                "never-record" -> if (runCatching { helper.audioDumpOn() }.getOrDefault(true)) null else Item(action, State.IDLE)
                "hotspot" -> Item(action, on(hotspot))
                "carrier-menus" -> Item(action, on(UssdAccessibility.chosen(app)))
                "debugging" -> Item(action, on(debugging))
                "grants" -> Item(action, used(grantsAt), grantsAt)
                "after-restart" -> Item(action, on(autostart != false))
                "vpn" -> Item(action, on(hotspot && sharing))
                "background" -> Item(action, on(RelioHealthLive.batteryUnrestricted(app)))
                else -> Item(action, State.IDLE)
            }
        }
    }

    data class Item(val action: Action, val state: State, val at: Long? = null) {
        /**
         * at is added only when it is non-null, e.g. {"id":"grants","state":"used","at":1234}.
         */
        fun json(): JSONObject = JSONObject().put("id", action.id).put("state", state.wire).also { sent -> at?.let { sent.put("at", it) } }
    }

    /**
     * wire is the string the page receives for each state.
     */
    enum class State(val wire: String) { ON("on"), OFF("off"), USED("used"), IDLE("idle") }

    /** The whole page as JSON. */
    fun json(app: TetherApp): JSONObject {
        val items = items(app)
        // ok is true whenever items returns.
        return JSONObject().put("ok", true).put("items", JSONArray(items.map { it.json() }))
    }
}
