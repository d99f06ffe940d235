package app.tether.helper

import android.content.Context
import android.os.IBinder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/** Switches the network radios and reads their state. */
object Net {

    /** Runs a switch request. Returns null on success
     *  or a reason that can be read.
     *
     * @param dataSub runs "what":"dataSub".
     * @param rat runs "what":"rat".
     * @param switch runs the other "what" values.
     */
    internal fun request(
        req: JSONObject,
        dataSub: (Int) -> String? = ::setDataSub,
        rat: (Int, String) -> String? = ::setRat,
        switch: (String, Boolean) -> String? = { w, on -> set(w, on) },
    ): String? = when {
        // "dataSub" and "rat" must be matched before the generic has("what") branch, or they would
        // reach switch. A missing sub or slot arrives as -1.
        req.optString("what") == "dataSub" -> dataSub(req.optInt("sub", -1))
        req.optString("what") == "rat" ->
            rat(req.optInt("slot", -1), req.optString("mode"))
        // A missing "on" reads as false. A request without "what" returns null, which counts as
        // success.
        req.has("what") -> switch(req.optString("what"), req.optBoolean("on"))
        else -> null
    }

    fun set(what: String, on: Boolean): String? = runCatching {
        when (what) {
            "airplane" -> airplane(on)
            "hotspot" -> tether(TETHERING_WIFI, on)
            "bt" -> tether(TETHERING_BLUETOOTH, on)
            "data" -> {
                sh("svc", "data", if (on) "enable" else "disable")
                // Polls for at most 12 × 250 ms = 3 s. It still returns null if the state never
                // matches.
                for (i in 0 until 12) {
                    if (dataOn() == on) break
                    Thread.sleep(250)
                }
                null
            }
            else -> "unknown switch $what"
        }
    }.getOrElse { CallAudio.describe(it) }

    /**
     * Switches airplane mode. When turning it on, Bluetooth may go off with it;
     * it is then switched back on.
     */
    private fun airplane(on: Boolean): String? {
        sh("cmd", "connectivity", "airplane-mode", if (on) "enable" else "disable")
        // Polls for at most 20 × 250 ms = 5 s and re-enables Bluetooth at most once.
        if (on) for (i in 0 until 20) {
            Thread.sleep(250)
            if (sh("settings", "get", "global", "bluetooth_on") == "0") {
                sh("svc", "bluetooth", "enable")
                System.err.println("airplane: Bluetooth went off, switched back on")
                break
            }
        }
        // The result is judged from the setting, where "1" means on.
        val got = sh("settings", "get", "global", "airplane_mode_on") == "1"
        return if (got == on) null else "airplane mode did not change"
    }

    // --- This section takes care of the mobile phone RAT (2G/3G/4G/5G) -----

    /**
     * The network mode ("2G", "3G", "4G" or "5G") allowed on a SIM slot.
     *
     * @param slot   index of the SIM card
     * @return       the mode, or null when it cannot be read
     */
    fun ratOf(slot: Int): String? =
        sh("cmd", "phone", "get-allowed-network-types-for-users", "-s", "$slot")
            .let(::ratFromAllowed)

    /** Allowed network types list to mode. */
    internal fun ratFromAllowed(out: String): String? {
        // "rror" matches both "Error" and "error"; blank output, also returned by sh on any
        // failure, gives null.
        if (out.isBlank() || "rror" in out) return null
        // Output naming neither GSM nor LTE counts as unreadable, so a list holding only NR also
        // gives null.
        if ("GSM" !in out && "LTE" !in out) return null
        val have = out.split('|', ' ', '\n').map { it.trim() }.toSet()
        // Modes are checked from the highest down, so the highest mode with any listed technology
        // wins: "GSM|LTE|NR" gives "5G".
        return ratbits.keys.reversed().firstOrNull { have.any { t -> t in ratbits[it]!! } }
    }

    // Radio technologies per mode, and their bits in the allowed network types mask.
    private val ratbits: LinkedHashMap<String, List<String>> = linkedMapOf(
        "2G" to listOf("GSM", "GPRS", "EDGE"),
        "3G" to listOf("UMTS", "HSDPA", "HSUPA", "HSPA", "HSPA+", "TD_SCDMA"),
        "4G" to listOf("LTE", "LTE_CA"),
        "5G" to listOf("NR"),
    )
    private val bit = mapOf(
        "GPRS" to (1 shl 0), "EDGE" to (1 shl 1), "UMTS" to (1 shl 2),
        "HSDPA" to (1 shl 7), "HSUPA" to (1 shl 8), "HSPA" to (1 shl 9),
        "LTE" to (1 shl 12), "HSPA+" to (1 shl 14), "GSM" to (1 shl 15),
        "TD_SCDMA" to (1 shl 16), "LTE_CA" to (1 shl 18), "NR" to (1 shl 19),
    )

    internal fun ratMask(mode: String): Int? {
        val keys = ratbits.keys.toList()
        val i = keys.indexOf(mode)
        if (i < 0) return null
        // The mask is cumulative, covering the chosen mode and every lower one. For "2G" it is GSM
        // 32768 + GPRS 1 + EDGE 2 = 32771. The bits are distinct, so summing equals OR-ing them.
        return keys.take(i + 1).flatMap { ratbits[it]!! }.sumOf { bit[it] ?: 0 }
    }

    fun setRat(slot: Int, mode: String): String? {
        val mask = ratMask(mode) ?: return "unknown network mode $mode"
        val set = sh(
            "cmd", "phone", "set-allowed-network-types-for-users",
            "-s", "$slot", Integer.toBinaryString(mask),
        )
        // Catches "Error"/"error" and "Failed"/"failed"; only the first 120 characters are
        // returned.
        if ("rror" in set || "ailed" in set) return set.take(120)
        // Success is judged by reading the mode back, not by the command output.
        return if (ratOf(slot) == mode) null else "the phone did not accept $mode"
    }

    // Data SIM via the system subscription service ISub.
    fun setDataSub(sub: Int): String? = runCatching {
        val mgr = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java).invoke(null, "isub")
        val isub = Class.forName("com.android.internal.telephony.ISub\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, mgr)
        isub.javaClass.getMethod("setDefaultDataSubId", Integer.TYPE).invoke(isub, sub)
        null
    }.getOrElse { CallAudio.describe(it) }

    /** The subscription on SIM [slot], or -1 when it has none. */
    fun subOf(slot: Int): Int =
        runCatching { android.telephony.SubscriptionManager.getSubscriptionId(slot) }.getOrNull()
            ?.takeIf { it >= 0 } ?: -1

    /* The data subscription: the multi_sim_data_call setting, else the default
     data sub id of ISub, else -1. */
    fun dataSub(): Int =
        sh("settings", "get", "global", "multi_sim_data_call").toIntOrNull()
            ?.takeIf { it >= 0 }
            ?: runCatching {
                val mgr = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String::class.java).invoke(null, "isub")
                val isub = Class.forName("com.android.internal.telephony.ISub\$Stub")
                    .getMethod("asInterface", IBinder::class.java).invoke(null, mgr)
                isub.javaClass.getMethod("getDefaultDataSubId").invoke(isub) as Int
            }.getOrNull()?.takeIf { it >= 0 } ?: -1

    fun dataOn(sub: Int = dataSub()): Boolean {
        val user = userDataEnabled(sub)
        return DataState.decide(
            user,
            DataState.subKey(sub)?.let { sh("settings", "get", "global", it) },
            sh("settings", "get", "global", "mobile_data"),
        )
    }

    fun dataSources(sub: Int = dataSub()): String =
        "data SIM $sub: phone service ${userDataEnabled(sub)}, " +
            "${DataState.subKey(sub)}=${DataState.subKey(sub)?.let {
                sh("settings", "get", "global", it)
            }}, mobile_data=${sh("settings", "get", "global", "mobile_data")}"

    /** The data setting of a subscription as the phone service reports it,
     null when it cannot be read. */
    private fun userDataEnabled(sub: Int): Boolean? {
        // A negative sub, such as the -1 from dataSub, is never sent to the phone service.
        if (sub < 0) return null
        val tel = runCatching {
            val mgr = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java).invoke(null, "phone")
            Class.forName("com.android.internal.telephony.ITelephony\$Stub")
                .getMethod("asInterface", IBinder::class.java).invoke(null, mgr)
        }.getOrNull() ?: return null
        // Tried in order. The first method that exists and returns a Boolean decides, and a method
        // that throws is skipped.
        for ((name, args) in listOf(
            "isDataEnabledForReason" to arrayOf<Any>(sub, 0),
            "isUserDataEnabled" to arrayOf<Any>(sub),
            "getDataEnabled" to arrayOf<Any>(sub),
        )) {
            val m = runCatching {
                // Every parameter is looked up as a primitive int.
                tel.javaClass.getMethod(name, *Array(args.size) { Int::class.java })
            }.getOrNull() ?: continue
            runCatching { m.invoke(tel, *args) as? Boolean }.getOrNull()?.let { return it }
        }
        return null
    }

    // --- Tethering via the hidden TetheringManager ---

    private const val TETHERING_WIFI = 0
    private const val TETHERING_BLUETOOTH = 2

    private fun tether(type: Int, on: Boolean): String? {
        val tm = Class.forName("android.net.TetheringManager")
        val getService = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
        val mgr = tm.getConstructor(
            Context::class.java, Supplier::class.java,
        ).newInstance(
            ShellEnv.context,
            Supplier {
                // The binder is looked up each time the supplier is called, not once.
                getService.invoke(null, "tethering") as IBinder
            },
        )
        Thread.sleep(300)

        if (!on) {
            // Stopping does not wait for any confirmation.
            tm.getMethod("stopTethering", Integer.TYPE).invoke(mgr, type)
            return null
        }

        val cbClass = Class.forName("android.net.TetheringManager\$StartTetheringCallback")
        val builder = Class.forName("android.net.TetheringManager\$TetheringRequest\$Builder")
            .getConstructor(Integer.TYPE).newInstance(type)
        // Optional setter; a failure here is ignored
        runCatching {
            builder.javaClass.getMethod("setShouldShowEntitlementUi", Boolean::class.java)
                .invoke(builder, false)
        }
        val req = builder.javaClass.getMethod("build").invoke(builder)

        val latch = CountDownLatch(1)
        var error: String? = null
        val cb = Proxy.newProxyInstance(
            cbClass.classLoader, arrayOf(cbClass),
        ) { _, m, args ->
            when (m.name) {
                "onTetheringStarted" -> { latch.countDown(); null }
                "onTetheringFailed" -> {
                    // error is written before countDown, so the thread returning from await sees
                    // it.
                    error = "tethering error ${args?.firstOrNull()}"; latch.countDown(); null
                }
                "equals" -> false
                "hashCode" -> 0
                "toString" -> "TetherCallback"
                else -> null
            }
        }
        // The executor runs callbacks inline, so they may fire before await. The latch covers
        // either order.
        tm.getMethod(
            "startTethering", req.javaClass, Executor::class.java, cbClass,
        ).invoke(
            mgr, req, Executor { it.run() }, cb,
        )
        // After 15 s without a callback the call gives up. A late callback can still count down
        // the latch.
        if (!latch.await(15, TimeUnit.SECONDS)) {
            return "no answer from the tethering service"
        }
        return error
    }

    // --- State of all switches -----

    fun state(): JSONObject = JSONObject().apply {
        // The sub is read once, so "data" and "dataSub" describe the same subscription.
        val sub = dataSub()
        put("data", dataOn(sub))
        put("dataSub", sub)

        val teth = sh("dumpsys", "tethering")
        val block = parseTetherBlock(teth)
        put("hotspot", isTethered(block, "swlan", "softap", "ap_br", "wlan"))
        put("bt", isBluetoothTetheringOn(sh("dumpsys", "bluetooth_manager"), block))
        put("tethered", JSONArray(tetheredInterfaces(block)))
        // list() is null when the directory cannot be read, which reports no VPN.
        put("vpn", File("/sys/class/net").list()?.let { vpnUp(it) } ?: false)
        put("airplane", sh("settings", "get", "global", "airplane_mode_on") == "1")
        put("can", JSONObject()
            .put("hotspot", stateCan(teth, "tetherableWifiRegexs"))
            .put("bt", stateCan(teth, "tetherableBluetoothRegexs")))
        // Only slots 0 and 1 are checked. Slots whose mode cannot be read are left out.
        put("rat", JSONArray((0..1).mapNotNull { slot ->
            ratOf(slot)?.let { JSONObject().put("slot", slot).put("mode", it) }
        }))
    }

    private fun stateCan(teth: String, key: String): Boolean = canTether(teth, key)

    /** Names of the interfaces that are in TetheredState. */
    internal fun tetheredInterfaces(tetherBlock: List<String>): List<String> =
        tetherBlock.filter { "TetheredState" in it }
            .map { it.trim().substringBefore(" ") }  // "wlan0 - TetheredState ..."

    /** A VPN is active if a tunnel device (tunN, e.g. tun0, tun1) exists. */
    internal fun vpnUp(interfaces: Array<String>): Boolean =
        interfaces.any { it.matches(Regex("""tun\d+""")) }

    /** Whether the regex list under key in the dumpsys output is non-empty;
     true when the key is missing. */
    internal fun canTether(teth: String, key: String): Boolean {
        // A missing key counts as able to tether. Only "[]" or an empty value gives false.
        val line = teth.lineSequence().firstOrNull { it.trim().startsWith("$key:") } ?: return true
        val v = line.substringAfter(":").trim()
        return v != "[]" && v.isNotEmpty()
    }

    /** The interface lines of the "Tether state:" block of dumpsys tethering,
     indented lines like "    wlan0 - TetheredState ...". */
    internal fun parseTetherBlock(teth: String): List<String> =
        teth.substringAfter("Tether state:", "").lineSequence()
            .drop(1)
            .takeWhile { it.startsWith("    ") }
            .filter { " - " in it && it.substringAfter(" - ").substringBefore(" ").contains("State") }
            .toList()

    /** Whether an interface whose name starts with one of the prefixes
     is in TetheredState. */
    internal fun isTethered(block: List<String>, vararg prefixes: String): Boolean {
        // An empty block is never tethered.
        if (block.isEmpty()) return false
        for (line in block) {
            // The interface name is the first token of the line.
            val name = line.trim().substringBefore(" ")
            if (prefixes.none { name.startsWith(it) }) continue
            if ("TetheredState" in line) return true
        }
        return false
    }

    /** Bluetooth tethering: the tether flag in the Bluetooth manager dump, with
     fallback to a tethered bt-pan, bnep or pan interface. */
    internal fun isBluetoothTetheringOn(btManagerDump: String, tetherBlock: List<String>): Boolean {
        // Any line naming either flag and containing "true" in any case counts. The interface
        // check is the fallback.
        return btManagerDump.lineSequence()
            .any { ("mTetherOn" in it || "isTetheringOn" in it) && it.contains("true", ignoreCase = true) }
            || isTethered(tetherBlock, "bt-pan", "bnep", "pan")
    }

    private fun sh(vararg cmd: String): String = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // stderr is merged into the output. readText blocks until the stream closes, so the 10 s
        // wait applies only afterwards. Any exception yields "".
        p.inputStream.bufferedReader().readText().also { p.waitFor(10, TimeUnit.SECONDS) }.trim()
    }.getOrDefault("")
}
