package com.ralvotec.relio.tunnel

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.InputStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Probes whether this device offers what the tunnel needs: the SDK level, socket pinning, the
 * hidden tethering and test-network APIs, and the permissions held by the shell.
 *
 * [verdict] names the first requirement that is not met.
 *
 * Most probes are reflective calls that are allowed to fail. A probe that throws counts as absent.
 */
object TunnelProbe {

    const val MIN_SDK = 33

    /** Hidden API members probed by [apis]. */
    val APIS = listOf(
        "tetheringManager",
        "setPreferTestNetworks",
        "registerTetheringEventCallback",
        "startTethering",
        "stopTethering",
        "createTunInterface",
        "setupTestNetwork",
        "teardownTestNetwork",
        "testNetworkInterface",
        "linkAddress",
    )

    /** Permissions, without the `android.permission.` prefix, that the shell must hold. */
    val PERMISSIONS = listOf(
        "NETWORK_SETTINGS",
        "MANAGE_TEST_NETWORKS",
        "TETHER_PRIVILEGED",
        "CHANGE_NETWORK_STATE",
        "CONNECTIVITY_USE_RESTRICTED_NETWORKS",
    )

    const val TETHERING_MANAGER = "android.net.TetheringManager"
    const val REQUEST_BUILDER = "android.net.TetheringManager\$TetheringRequest\$Builder"
    const val REQUEST = "android.net.TetheringManager\$TetheringRequest"
    const val START_CALLBACK = "android.net.TetheringManager\$StartTetheringCallback"
    const val EVENT_CALLBACK = "android.net.TetheringManager\$TetheringEventCallback"
    const val TEST_NETWORK_MANAGER = "android.net.TestNetworkManager"
    const val TEST_NETWORK_INTERFACE = "android.net.TestNetworkInterface"

    /** Tethering mainline module packages whose version is reported as [Facts.module]. */
    val MODULES = listOf("com.google.android.tethering", "com.android.tethering")

    /** Tethering module APK packages searched by [reevaluate]. */
    val MODULE_APKS = listOf(
        "com.google.android.networkstack.tethering",
        "com.android.networkstack.tethering",
        "com.google.android.networkstack.tethering.inprocess",
        "com.android.networkstack.tethering.inprocess",
    )

    /**
     * Line prefix in `dumpsys tethering` that states whether tethering chooses its upstream
     * automatically. Only read on Android 13.
     */
    private const val AUTO_KEY = "chooseUpstreamAutomatically:"

    /** Default time allowed for `dumpsys tethering` to finish. */
    const val DUMP_MS = 12_000L

    /** Output cap for `dumpsys tethering`, so a runaway dump cannot fill the heap. */
    private const val MAX_DUMP = 1 shl 20

    /** What [facts] observed on this device. */
    data class Facts(
        val sdk: Int,
        /** Mainline module `versionCode`, or null if the package is not there. */
        val module: Long? = null,
        val apis: Map<String, Boolean> = emptyMap(),
        val perms: Map<String, Boolean> = emptyMap(),
        val reevaluate: Boolean = false,
        /** Will the kernel let the shell pin a socket to an interface (`SO_BINDTODEVICE`)? */
        val bind: Boolean = false,
        /**
         * Whether tethering chooses its upstream automatically: true from Android 14, read from the
         * dump on 13. Null where it cannot be read.
         */
        val autoUpstream: Boolean? = null,
    )

    data class Verdict(val ok: Boolean, val why: String?, val facts: Facts) {
        val reevaluate get() = facts.reevaluate
        fun json(): JSONObject {
            val o = JSONObject().put("sdk", facts.sdk)
            facts.module?.let { o.put("module", it) }
            // Keys come from APIS and PERMISSIONS, so every probed name appears, and a missing map
            // entry is written as false.
            o.put("apis", JSONObject().apply { APIS.forEach { put(it, facts.apis[it] == true) } })
            o.put("perms", JSONObject().apply { PERMISSIONS.forEach { put(it, facts.perms[it] == true) } })
            o.put("reevaluate", facts.reevaluate)
            o.put("bind", facts.bind)
            facts.autoUpstream?.let { o.put("autoUpstream", it) }
            // Set only on Android 13, where the dump is the sole source of this fact.
            if (autoUpstreamUnknown(facts)) o.put("autoUpstreamUnknown", true)
            o.put("ok", ok)
            why?.let { o.put("why", it) }
            return o
        }

    }

    /** True on Android 13 when the dump did not say whether the upstream is chosen automatically. */
    fun autoUpstreamUnknown(f: Facts): Boolean = f.sdk == 33 && f.autoUpstream == null

    /**
     * The checks run in this order and the first failure names the verdict. An explicit false from
     * the dump reports "api", while an unknown answer does not fail.
     */
    fun verdict(f: Facts): Verdict = when {
        f.sdk < MIN_SDK -> Verdict(false, "sdk", f)
        !f.bind -> Verdict(false, "bind", f)
        f.autoUpstream == false -> Verdict(false, "api", f)
        APIS.any { f.apis[it] != true } -> Verdict(false, "api", f)
        PERMISSIONS.any { f.perms[it] != true } -> Verdict(false, "permission", f)
        else -> Verdict(true, null, f)
    }

    /**
     * Gathers [Facts]; a probe that fails leaves its fact absent or false.
     *
     * On Android 13 the automatic-upstream fact is read from `dumpsys tethering`, waiting at most
     * [dumpMs].
     */
    fun facts(context: Context, dumpMs: Long = DUMP_MS): Facts {
        val sdk = Build.VERSION.SDK_INT
        // bindRefusal returns null when pinning is allowed. An exception is turned into a message,
        // so a throwing probe counts as a refusal.
        val bind = runCatching { SocketPin.bindRefusal() }
            .getOrElse { "${it.javaClass.simpleName}: ${it.message?.take(80)}" }
            .also { bind -> bind?.let { TunnelLog.log("probe: the kernel does not let the shell pin a socket to an interface (SO_BINDTODEVICE): $it") } }
        val auto = when {
            // Android 14 and later are taken to choose the upstream automatically.
            sdk > 33 -> true
            // Below Android 13 the fact is not read.
            sdk < 33 -> null
            else -> {
                // An exception from dumpTethering also becomes null here, and is then logged as a
                // timeout.
                val dump = runCatching { dumpTethering(dumpMs) }.getOrNull()
                val answer = autoUpstream(dump)
                // An unknown answer is logged; the start is still allowed.
                if (answer == null) {
                    val how = dump?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()?.take(80) ?: "nothing"
                    val why = dump?.let { "`dumpsys tethering` did not say ($how)" }
                        ?: "`dumpsys tethering` did not finish within ${dumpMs / 1000} s"
                    TunnelLog.log("probe: $why: whether tethering chooses its upstream automatically is unknown; the start is allowed and its upstream check still guards")
                }
                answer
            }
        }
        return Facts(
            sdk = sdk,
            module = runCatching { module(context) }.getOrNull(),
            apis = runCatching { apis() }.getOrDefault(emptyMap()),
            perms = PERMISSIONS.associateWith { held(context, "android.permission.$it") },
            reevaluate = sdk >= 33 && runCatching { reevaluate(context) }.getOrDefault(false),
            bind = bind == null,
            autoUpstream = auto,
        )
    }

    /**
     * The framework's choice of uplink from `dumpsys tethering`, or null when the dump — or the
     * line — cannot say. A `false` line wins over any `true` one.
     */
    fun autoUpstream(dump: String?): Boolean? {
        if (dump == null) return null
        var found: Boolean? = null
        dump.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (!line.startsWith(AUTO_KEY)) return@forEach
            // Only the exact values true and false count, in any case. Any other value leaves the
            // answer unchanged.
            when (line.substring(AUTO_KEY.length).trim().lowercase()) {
                "true" -> found = true
                "false" -> return false
            }
        }
        return found
    }

    /** Runs and reads `dumpsys tethering` within [timeoutMs], or returns null if it does not finish in time. */
    fun dumpTethering(timeoutMs: Long): String? {
        val process = ProcessBuilder("/system/bin/dumpsys", "tethering")
            .redirectErrorStream(true)
            .start()
        val captured = java.io.ByteArrayOutputStream()
        // Output is drained on its own thread while waitFor runs. Without it, a dump larger than
        // the pipe buffer could stall and always hit the timeout.
        val reader = Thread({
            runCatching {
                process.inputStream.use { input ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Once the 1 MiB cap (1,048,576 bytes) is reached, reading continues and
                        // the bytes are dropped, so dumpsys is never left blocked on a full pipe.
                        // The cut can split a UTF-8 sequence, which then decodes as a replacement
                        // character.
                        val room = MAX_DUMP - captured.size()
                        if (room > 0) captured.write(buf, 0, minOf(n, room))
                    }
                }
            }
        }, "tunnel-dumpsys").apply { isDaemon = true; start() }
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            return null
        }
        // Waits up to one second for the reader to take the rest of the output that was written
        // before exit. Whatever arrives later is not returned.
        reader.join(1000)
        return captured.toString(Charsets.UTF_8.name())
    }

    /** Whether each hidden member in [APIS] can be found by reflection. */
    fun apis(): Map<String, Boolean> {
        // These are the primitive int and boolean classes. getMethod matches parameter types
        // exactly, so boxed classes would not find these members.
        val i = Integer.TYPE
        val b = java.lang.Boolean.TYPE
        return linkedMapOf(
            "tetheringManager" to has { c(TETHERING_MANAGER).getConstructor(android.content.Context::class.java, java.util.function.Supplier::class.java) },
            "setPreferTestNetworks" to has { c(TETHERING_MANAGER).getMethod("setPreferTestNetworks", b) },
            "registerTetheringEventCallback" to has {
                c(TETHERING_MANAGER).getMethod("registerTetheringEventCallback", java.util.concurrent.Executor::class.java, c(EVENT_CALLBACK))
                c(TETHERING_MANAGER).getMethod("unregisterTetheringEventCallback", c(EVENT_CALLBACK))
            },
            "startTethering" to has {
                c(TETHERING_MANAGER).getMethod("startTethering", c(REQUEST), java.util.concurrent.Executor::class.java, c(START_CALLBACK))
                c(REQUEST_BUILDER).getConstructor(i)
                c(REQUEST_BUILDER).getMethod("build")
            },
            "stopTethering" to has { c(TETHERING_MANAGER).getMethod("stopTethering", i) },
            // Collection or LinkAddress[], depending on the platform build.
            "createTunInterface" to has {
                val m = c(TEST_NETWORK_MANAGER)
                try { m.getMethod("createTunInterface", Collection::class.java) }
                catch (e: NoSuchMethodException) { m.getMethod("createTunInterface", arrayOf<android.net.LinkAddress>()::class.java) }
            },
            // LinkProperties or String, depending on the platform build.
            "setupTestNetwork" to has {
                val m = c(TEST_NETWORK_MANAGER)
                try { m.getMethod("setupTestNetwork", android.net.LinkProperties::class.java, b, android.os.IBinder::class.java) }
                catch (e: NoSuchMethodException) { m.getMethod("setupTestNetwork", String::class.java, android.os.IBinder::class.java) }
            },
            "teardownTestNetwork" to has { c(TEST_NETWORK_MANAGER).getMethod("teardownTestNetwork", android.net.Network::class.java) },
            "testNetworkInterface" to has {
                c(TEST_NETWORK_INTERFACE).getMethod("getInterfaceName")
                c(TEST_NETWORK_INTERFACE).getMethod("getFileDescriptor")
            },
            "linkAddress" to has { android.net.LinkAddress::class.java.getDeclaredConstructor(java.net.InetAddress::class.java, i) },
        )
    }

    /**
     * Throwable is caught so that NoClassDefFoundError and other linkage errors also count as
     * absent. An entry is true only if every lookup in its block succeeds.
     */
    private fun has(block: () -> Unit): Boolean = try { block(); true } catch (e: Throwable) { false }
    private fun c(name: String): Class<*> = Class.forName(name)

    /**
     * Whether the shell package holds [permission]. If the package manager cannot answer, this
     * process's own grant is checked instead.
     */
    fun held(context: android.content.Context, permission: String): Boolean =
        runCatching { context.packageManager.checkPermission(permission, "com.android.shell") == PackageManager.PERMISSION_GRANTED }
            .getOrElse {
                // Checks this process's own uid and pid, which is a different subject from the
                // shell package.
                runCatching { context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED }
                    .getOrDefault(false)
            }

    /** The mainline module's `versionCode`, or null when no module package is found. */
    fun module(context: android.content.Context): Long? = MODULES.firstNotNullOfOrNull { pkg ->
        runCatching {
            // MATCH_APEX also lets packages installed as APEX modules be found. The first package
            // that resolves supplies the version.
            context.packageManager.getPackageInfo(pkg, PackageManager.MATCH_APEX)
        }.getOrNull()
    }?.longVersionCode

    const val REEVALUATE = "maybeReevaluateUpstreamForTest"

    /**
     * Whether the tethering module's dex code mentions [REEVALUATE]. The first module APK that is
     * installed decides.
     */
    fun reevaluate(context: android.content.Context): Boolean {
        val needle = REEVALUATE.toByteArray(Charsets.US_ASCII)
        // Only the first installed APK is scanned. If reading it fails, the answer is false even
        // when a later package would match.
        return MODULE_APKS.firstNotNullOfOrNull { pkg ->
            runCatching { context.packageManager.getApplicationInfo(pkg, 0).sourceDir }.getOrNull()
        }?.let { runCatching { dexMentions(java.io.File(it), needle) }.getOrDefault(false) } ?: false
    }

    /**
     * matches() needs the whole entry name, so only top-level classes.dex, classes2.dex and so on
     * are scanned, not dex files in subdirectories.
     */
    private val DEX = Regex("classes\\d*\\.dex")

    /** Whether any `classes*.dex` entry inside [apk] contains [needle]. */
    fun dexMentions(apk: java.io.File, needle: ByteArray): Boolean =
        java.util.zip.ZipFile(apk).use { zip ->
            zip.entries().asSequence()
                .filter { DEX.matches(it.name) }
                .any { entry -> zip.getInputStream(entry).use { it.contains(needle) } }
        }

    /**
     * Read size for [contains]; the last `needle.size - 1` bytes are carried over so a needle split
     * across two reads is still found.
     */
    private const val CHUNK = 1 shl 16

    internal fun InputStream.contains(needle: ByteArray): Boolean {
        // An empty needle matches any stream, even an empty one.
        if (needle.isEmpty()) return true
        val buf = ByteArray(CHUNK + needle.size)
        var filled = 0
        while (true) {
            val n = read(buf, filled, buf.size - filled)
            if (n < 0) return false
            val end = filled + n
            if (buf.indexOf(end, needle)) return true
            // Keeps the last needle.size - 1 bytes at the front of the buffer, so a match split
            // across reads is still seen. With the 30-byte REEVALUATE needle, 29 bytes carry over
            // and each read has at least 65,537 bytes of room.
            filled = minOf(needle.size - 1, end)
            System.arraycopy(buf, end - filled, buf, 0, filled)
        }
    }

    /** Whether [needle] occurs within the first [end] bytes. */
    private fun ByteArray.indexOf(end: Int, needle: ByteArray): Boolean {
        // The range is empty when fewer than needle.size bytes are filled, so the search returns
        // false without indexing.
        search@ for (start in 0..end - needle.size) {
            for (j in needle.indices) if (this[start + j] != needle[j]) continue@search
            return true
        }
        return false
    }

}
