package app.tether

import app.tether.update.Updater
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDb
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioLogRing
import com.ralvotec.relio.callsound.AudioProfilesSync
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric makes a new application for each test but keeps the classes it loaded, so the
 * singletons that a process makes once still hold an earlier test's application and relio.db.
 * [start] drops them, as a new process starts without them: the next use makes them again for
 * this test's application. RelioLogRing, which TetherApp starts once, writes to this one's.
 */
internal object NewProcess {
    private val singletons = listOf(
        RelioDb::class.java to "handle", RelioCallReports::class.java to "store",
        RelioDiagBundles::class.java to "store", Updater::class.java to "instance",
        AudioProfilesSync::class.java to "cached",
    )

    fun start() {
        for ((owner, name) in singletons) owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AudioProfilesSync::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        val app = RuntimeEnvironment.getApplication()
        RelioLogRing::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, app)
        RelioLogRing.table(RelioDb.get(app))
    }
}
