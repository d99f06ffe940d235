/*
 * Copies SharedPreferences changes into a SettingsStore. `RelioState` calls `changed`, which runs
 * through a StartGate and then reads the current pref value. It tags the change with a one-shot
 * origin set by `nextOrigin`, falling back to "android", and hands it to `RelioSettings.mirror`.
 * Listeners hear about a key only when that write returns true. `install` chooses the startup
 * path: a background `settle` behind a gate for a fresh install, or a synchronous `settle` before
 * registering otherwise.
 */
package com.ralvotec.relio

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.tether.TetherApp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RelioSettingsMirror internal constructor(
    private val ctx: Context,
    private val db: SettingsStore,
    private val gate: StartGate = StartGate(true)
) : RelioState.Mirror {

    /**
     * Called with (store, key) after a successful mirror write, and the copy-on-write list allows
     * adding or removing while a notification loop runs.
     */
    val listeners = CopyOnWriteArrayList<(String, String) -> Unit>()

    /**
     * Keyed as "store/key", and each entry is consumed by the next change of that key.
     */
    private val pendingOrigin = ConcurrentHashMap<String, String>()

    /**
     * Must be called before the pref write it labels, and a second call for the same key before
     * that write replaces the first origin.
     */
    fun nextOrigin(store: String, key: String, origin: String) {
        pendingOrigin["$store/$key"] = origin
    }

    override fun changed(store: String, key: String?) = gate.run { changedNow(store, key) }

    private fun changedNow(store: String, key: String?) {
        // A null key means the whole store changed.
        if (key == null) {
            // Only stores listed in `RelioState.STORES` are resynced, so a whole-store change for
            // any other name does nothing.
            RelioState.STORES.firstOrNull { it == store }?.let { resync(it) }
            return
        }
        // Keys that `RelioSettings.allowed` rejects get no db write and no listener call.
        if (!RelioSettings.allowed(store, key)) return
        val stored = RelioState.prefs(ctx, store).all[key]
        // The origin is removed before the write, so it is used up even if the write fails.
        val origin = pendingOrigin.remove("$store/$key") ?: "android"
        val written = runCatching {
            RelioSettings.mirror(db, store, key, stored, System.currentTimeMillis(), origin)
        }
        // Failures are logged with the exception class only and are not rethrown.
        written.exceptionOrNull()?.let { e ->
            Log.w("Tether", "settings db: write failed (${e.javaClass.simpleName})")
        }
        if (written.getOrNull() == true) {
            // Each listener runs inside `runCatching`, so one throwing listener does not stop the
            // rest.
            for (l in listeners) runCatching { l(store, key) }
        }
    }

    private fun resync(store: String) {
        val stored = RelioState.prefs(ctx, store).all
        // Uses the union of db keys and pref keys, so a key deleted from prefs is still mirrored
        // with a null value; for example, db {a,b} and prefs {b,c} give a, b, c.
        for (key in (db.all(store).map { it.key } + stored.keys).distinct()) changedNow(store, key)
    }

    companion object {
        @Volatile
        var installed: RelioSettingsMirror? = null
            private set

        fun install(app: TetherApp, facts: () -> RelioSettings.Facts) {
            val ctx: Context = app
            val db = RelioSettingsDb.get(ctx)
            // `RelioSettingsDb.get` does not open the database, so the file check still shows
            // whether a database existed before this start.
            if (StartUp.freshInstall(app.getDatabasePath(RelioSettingsDb.NAME).exists(), stores(ctx))) {
                val gate = StartGate()
                // The mirror is registered before the thread starts, so changes made during
                // `settle` go through a gate that stays closed until `open`.
                RelioSettingsMirror(ctx, db, gate).also { installed = it; RelioState.mirror = it }
                Thread(
                    {
                        try {
                            settle(app, db, facts)
                        } finally {
                            // Runs in `finally`, so the gate opens even when `settle` throws.
                            gate.open()
                        }
                    },
                    "settings-first"
                ).start()
            } else {
                // Here `settle` finishes before this mirror becomes `RelioState.mirror`.
                settle(app, db, facts)
                RelioSettingsMirror(ctx, db).also { installed = it; RelioState.mirror = it }
            }
        }

        private fun stores(ctx: Context) =
            RelioState.STORES.associateWith { RelioState.prefs(ctx, it).all }

        private fun settle(app: TetherApp, db: RelioSettingsDb, facts: () -> RelioSettings.Facts) {
            // Any failure is only logged, and since `MIGRATED` is then not written, migration runs
            // again on the next start.
            runCatching {
                // `stores(app)` is read again at each step, so each step sees the prefs as the
                // previous `apply` left them.
                apply(app, RelioSettings.restorePlan(stores(app), db))
                val prefs = RelioSetup.prefs(app)
                if (!prefs.getBoolean(MIGRATED, false)) {
                    apply(app, RelioSettings.migrate(stores(app), db, facts(), System.currentTimeMillis()))
                    prefs.edit().putBoolean(MIGRATED, true).commit()
                } else {
                    RelioSettings.backfill(stores(app), db, System.currentTimeMillis())
                }
            }.onFailure { e ->
                Log.w("Tether", "settings db: start failed (${e.javaClass.simpleName}: ${e.message})")
            }
        }

        /**
         * A null value removes the key, set elements are stored via `toString`, and any other type
         * is stored as its string form.
         */
        private fun apply(ctx: Context, writes: Map<String, Map<String, Any?>>) {
            for ((store, keys) in writes) {
                val ed = RelioState.prefs(ctx, store).edit()
                for ((k, v) in keys) {
                    when (v) {
                        null -> ed.remove(k)
                        is Boolean -> ed.putBoolean(k, v)
                        is Int -> ed.putInt(k, v)
                        is Long -> ed.putLong(k, v)
                        is Float -> ed.putFloat(k, v)
                        is Set<*> -> ed.putStringSet(k, v.map { it.toString() }.toSet())
                        else -> ed.putString(k, v.toString())
                    }
                }
                // `commit` writes synchronously, once per store.
                ed.commit()
            }
        }

        private const val MIGRATED = "settings_migrated_v1"

        /**
         * Before `install` runs, this falls back to the shared `RelioSettingsDb`.
         */
        fun db(ctx: Context): SettingsStore = installed?.db ?: RelioSettingsDb.get(ctx)
    }
}
