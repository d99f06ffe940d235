package app.tether

import app.tether.update.Updater
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDb
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioLogRing
import com.ralvotec.relio.callsound.AudioProfilesSync
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new application for each test but keeps the classes it loaded, so the
 * singletons that a process makes once still hold an earlier test's application and relio.db.
 * [start] drops them, as a new process starts without them: the next use makes them again for
 * this test's application. RelioLogRing, which TetherApp starts once, writes to this one's.
 * [BeforeApp] does the same before each test's application is made.
 */
internal object NewProcess {
    private val singletons = listOf(
        RelioDb::class.java to "handle", RelioCallReports::class.java to "store",
        RelioDiagBundles::class.java to "store", Updater::class.java to "instance",
        AudioProfilesSync::class.java to "cached",
    )

    /** The process's state that each test's application must find unset, as a new process does. */
    private val process = singletons.map { (owner, name) -> Triple(owner.name, name, null) } + listOf(
        Triple("com.ralvotec.relio.RelioSettingsDb", "instance", null), Triple("com.ralvotec.relio.RelioRecords", "instance", null),
        Triple("com.ralvotec.relio.RelioLogRing", "ctx", null), Triple("app.tether.adb.Adb", "tcpProbe", null),
        Triple("app.tether.adb.Adb", "tcpHeldSeen", false), Triple("app.tether.adb.Adb", "tcpClosedSince", 0L),
        Triple(AudioProfilesSync::class.java.name, "loaded", false),
    )

    /** Robolectric runs it (META-INF/services) before it makes each test's application, in the test's class loader. */
    class BeforeApp : TestEnvironmentLifecyclePlugin {
        override fun onSetupApplicationState() {
            val loader = Thread.currentThread().contextClassLoader
            for ((owner, name, value) in process)
                Class.forName(owner, false, loader).getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    fun start() {
        for ((owner, name) in singletons) owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AudioProfilesSync::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        val app = RuntimeEnvironment.getApplication()
        RelioLogRing::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, app)
        RelioLogRing.table(RelioDb.get(app))
    }
}
