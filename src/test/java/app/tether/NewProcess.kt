package app.tether

import app.tether.link.Hub
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import sun.misc.Unsafe

/**
 * Robolectric makes a new application for each test but keeps the classes it loaded, so the
 * singletons that a process makes once still hold an earlier test's application and relio.db.
 * [BeforeApp] drops them before each test's application is made, as a new process starts without
 * them: the next use makes them again for this test's application. The earlier application's hub
 * stops ticking and ends what it had under way, as its process is gone.
 */
internal object NewProcess {
    /** The process's state that each test's application must find unset, as a new process does. */
    private val process = listOf(
        Triple("com.ralvotec.relio.RelioDb", "handle", null), Triple("com.ralvotec.relio.RelioCallReports", "store", null),
        Triple("com.ralvotec.relio.RelioDiagBundles", "store", null), Triple("app.tether.update.Updater", "instance", null),
        Triple("com.ralvotec.relio.callsound.AudioProfilesSync", "cached", null),
        Triple("com.ralvotec.relio.RelioSettingsDb", "instance", null), Triple("com.ralvotec.relio.RelioRecords", "instance", null),
        Triple("com.ralvotec.relio.RelioLogRing", "ctx", null), Triple("app.tether.adb.Adb", "tcpProbe", null),
        Triple("app.tether.adb.Adb", "tcpHeldSeen", false), Triple("app.tether.adb.Adb", "tcpClosedSince", 0L),
        Triple("com.ralvotec.relio.callsound.AudioProfilesSync", "loaded", false),
        Triple("com.ralvotec.relio.RelioWifiAndroid", "instance", null),
        Triple("com.ralvotec.relio.RelioCallVerdicts", "instance", null), Triple("com.ralvotec.relio.RelioFiles", "instance", null),
        Triple("com.ralvotec.relio.tunnel.RelioTunnel", "instance", null), Triple("com.ralvotec.relio.RelioCallFeedback", "store", null),
        Triple("com.ralvotec.relio.RelioPush", "db", null), Triple("com.ralvotec.relio.LinkServer", "instance", null),
        Triple("com.ralvotec.relio.callsound.CallSoundMethods", "store", null), Triple("com.ralvotec.relio.phone.PhoneBadges", "instance", null),
        Triple("com.ralvotec.relio.phone.CallSource", "instance", null), Triple("com.ralvotec.relio.phone.PhoneStore", "instance", null),
        Triple("com.ralvotec.relio.phone.SmsDelivery", "ledger", null), Triple("com.ralvotec.relio.phone.MessageSource", "instance", null),
        Triple("com.ralvotec.relio.phone.PhoneState", "instance", null), Triple("com.ralvotec.relio.phone.Outbox", "instance", null),
        Triple("com.ralvotec.relio.phone.ContactSource", "instance", null), Triple("com.ralvotec.relio.phone.MmsInbox", "ready", false),
        Triple("com.ralvotec.relio.RelioHealthLive", "cached", null), Triple("com.ralvotec.relio.settings.Telemetry", "cached", null),
        Triple("app.tether.helper.ShellEnv", "ctx", null),
    )

    /** The process's lists that a new process finds empty: no earlier hub hears the calls, no earlier test line is live. */
    private val lists = listOf("app.tether.telecom.CallRegistry" to "listeners", "app.tether.telecom.TestConnectionService" to "live")

    /** Robolectric runs it (META-INF/services) before it makes each test's application, in the test's class loader. */
    class BeforeApp : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() {
            // Android's handler would end a crashed process, here the JVM of every test: the crash is printed instead.
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught on ${t.name}"); e.printStackTrace() }
            // The earlier process's hub ticks no more, and what it had under way (a call's end: its memory, feedback and
            // reports) ends first: it would probe and note with that process's settings and make this process's
            // singletons again with its files.
            (RuntimeEnvironment.application as? TetherApp)?.let { old -> runCatching {
                fun of(name: String) = Hub::class.java.getDeclaredField(name).apply { isAccessible = true }.get(old.hub)
                (of("timer") as ExecutorService).apply { shutdownNow() }.awaitTermination(5, TimeUnit.SECONDS)
                val until = System.currentTimeMillis() + 10_000
                while ((of("pool") as ThreadPoolExecutor).activeCount > 0 && System.currentTimeMillis() < until) Thread.sleep(20)
            } }
            val loader = Thread.currentThread().contextClassLoader
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            // A class that no test has started yet has nothing to drop; starting it here, before the app, would fail.
            fun field(owner: String, name: String) = Class.forName(owner, false, loader).takeUnless(unsafe::shouldBeInitialized)
                ?.getDeclaredField(name)?.apply { isAccessible = true }
            for ((owner, name, value) in process) field(owner, name)?.set(null, value)
            for ((owner, name) in lists) (field(owner, name)?.get(null) as MutableList<*>?)?.clear()
        }
    }
}
