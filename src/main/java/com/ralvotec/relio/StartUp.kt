package com.ralvotec.relio

import android.util.Log

import app.tether.TetherApp

import com.ralvotec.relio.settings.RelioTabBar

/** Cold-start warmup for the databases Relio reads, done on a worker
 * thread. */
internal object StartUp {
    private const val TAG = "RelioStart"

    /** True only on a genuine first run: the relio database file does not
     * exist yet and no settings store holds a value. */
    fun freshInstall(databaseExists: Boolean, stores: Map<String, Map<String, Any?>>): Boolean =
        !databaseExists && stores.values.all { it.isEmpty() }

    fun warm(app: TetherApp) {
        // The steps run in order on one thread. The first failure skips every later step, and only
        // the class name is logged.
        Thread({
            try {
                val db = RelioDb.get(app)
                RelioDb.create(db) { RelioLogRing.table(this) }
                app.hub.helper.audioBlocked()
                UsbUnplugVerdicts.seen(app)
                RelioDiagBundles.db(app)
                // Only once setup is complete.
                if (RelioSetup.firstRunDone(app))
                    RelioTabBar.warm(app)
            } catch (t: Throwable) {
                Log.w(TAG, "databases: ${t.javaClass.simpleName}")
            }
        }, "relio-db").start()
    }
}
