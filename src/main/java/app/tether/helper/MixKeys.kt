package app.tether.helper

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vendor audio parameters written for the duration of an export. The writes are refcounted:
 *
 *  - The values found on the device are captured before the first write and recorded in a crash
 *    marker, so an unclean death can be rolled back by [restorePending].
 *  - While held, the original values are in effect; releasing the hold re-asserts the keys.
 *  - A [Reasserter] re-asserts the chosen values on a timer.
 *  - The original values are restored only after the last holder releases.
 */
class MixKeys(
    private val hal: Hal,
    private val marker: Marker,
) {

    interface Hal {
        /** Returns the current value of [key], or null when unavailable. */
        fun get(key: String): String?

        /** [kv] is "key=value". Failures are the caller's to catch. */
        fun set(kv: String)
    }

    interface Marker {
        fun write(text: String): Boolean
        fun read(): String?
        fun clear()
    }

    /** A key to assign, its value, and the neutral value recorded when the current one is unreadable. */
    data class Key(val key: String, val value: String, val neutral: String) {
        /**
         * Neither pattern admits ';' or '='. This keeps each "key=value" a single pair for
         * setParameters and lets marker lines split back on the first '='.
         */
        init {
            require(KEY.matches(key) && VALUE.matches(value) && VALUE.matches(neutral)) {
                "invalid key $key"
            }
        }
    }

    /** Whether an assign equals its echo read back. */
    enum class ReadBack(val wire: String) {
        ECHOED("echoed"), IGNORED("ignored"), UNREADABLE("unreadable")
    }

    data class Applied(
        val method: String,
        val keys: List<Key>,
        val readBack: ReadBack,
        /** "key=value" pairs that restore the device exactly as it was found. */
        val restore: List<String>,
    )

    @Volatile
    var applied: Applied? = null
        private set

    @Volatile
    var holders = 0
        private set

    /** Re-assertions performed by the timer since the keys were last applied. */
    @Volatile
    var reasserts = 0
        private set

    /** Whether the last restore wrote every original value back. */
    @Volatile
    var restored = false
        private set

    /** The original values are currently held in effect. */
    @Volatile
    var held = false
        private set

    /**
     * Claim the device for one export. Reuses the current state for the same method and keys; a
     * method switch restores the previous method's keys first. The first holder's capture is what
     * restore rolls back to.
     *
     * The crash marker is written and verified before any key reaches the audio HAL.
     */
    @Synchronized
    fun apply(method: String, keys: List<Key>): Applied {
        val existing = applied
        if (existing != null) {
            if (existing.method == method && existing.keys == keys) {
                // Re-assert the full set for a further holder and verify it with the same
                // read-back gate as the first assign.
                val marker = existing.restore.joinToString("\n")
                // The marker is rewritten and read back before the keys are assigned again, the
                // same gate as the first apply.
                check(runCatching { this.marker.write(marker) }.getOrDefault(false) && runCatching { this.marker.read() }.getOrNull() == marker) {
                    "the crash marker for ${keys.joinToString(",") { it.key }} could not be written: not written again"
                }
                keys.forEach { hal.set("${it.key}=${it.value}") }
                val readBack = readBack(keys)
                check(readBack != ReadBack.IGNORED) {
                    "the audio HAL ignored ${keys.joinToString(",") { it.key }} (read back another value); " +
                        "the track in use keeps them"
                }
                // Re-asserting the keys ends any hold that was in effect.
                holders++
                held = false
                return existing
            }
            // A different request must not reuse the previous restore list: restore fully first
            // and refuse if that restore failed.
            if (restore()) check(restored) {
                "${existing.method}'s vendor keys could not be restored: ${keys.joinToString(",") { it.key }} not written"
            }
        }
        val kept = pendingValues()
        // A value recorded by an earlier death wins over the live read, because after a crash the
        // device may still hold this exporter's own values. The neutral value is used only when
        // neither source has one that a marker line can record.
        val assign = keys.map { "${it.key}=${kept[it.key] ?: valueOf(hal.get(it.key), it.key)?.takeIf { v -> VALUE.matches(v) } ?: it.neutral}" }
        // Entries from an earlier marker for keys outside this set are carried over, so the new
        // marker does not lose the earlier death's rollback data.
        val restore = assign + kept.filterKeys { k -> keys.none { it.key == k } }.map { "${it.key}=${it.value}" }
        val marker = restore.joinToString("\n")
        // The marker is written before ANY assign; acquisition is refused unless it is on disk, so
        // a later crash can always restore these keys.
        if (!(runCatching { this.marker.write(marker) }.getOrDefault(false) && runCatching { this.marker.read() }.getOrNull() == marker)) {
            // A marker left by an earlier death is kept; only one without a prior record is removed.
            if (kept.isEmpty()) runCatching { this.marker.clear() }
            error("the crash marker for ${keys.joinToString(",") { it.key }} could not be written: not written")
        }
        keys.forEach { hal.set("${it.key}=${it.value}") }
        val readBack = readBack(keys)
        val token = Applied(method, keys, readBack, restore)
        applied = token
        reasserts = 0
        restored = false
        holders = 1
        held = false
        // The state is stored before this check so that restore() finds it and rolls the device
        // back before the error is thrown.
        if (readBack == ReadBack.IGNORED) {
            this.restore()
            error("the audio HAL ignored ${keys.joinToString(",") { it.key }} (read back another value)")
        }
        return token
    }

    /** Read every assigned key back; any key echoing another value makes the whole set IGNORED. */
    private fun readBack(keys: List<Key>): ReadBack {
        val results = keys.map { key ->
            val echo = valueOf(hal.get(key.key), key.key) ?: return@map ReadBack.UNREADABLE
            if (echo == key.value) ReadBack.ECHOED else ReadBack.IGNORED
        }
        return when {
            results.any { it == ReadBack.IGNORED } -> ReadBack.IGNORED
            // An empty key list never counts as ECHOED. It reads as UNREADABLE.
            results.isNotEmpty() && results.all { it == ReadBack.ECHOED } -> ReadBack.ECHOED
            else -> ReadBack.UNREADABLE
        }
    }

    /** A valid crash marker that already exists (a previous exporter died). */
    private fun pendingValues(): Map<String, String> =
        (runCatching { marker.read() }.getOrNull().orEmpty()).lines().map { it.trim() }
            .filter { it.contains('=') && KEY.matches(it.substringBefore('=')) && VALUE.matches(it.substringAfter('=')) }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * A hold (on=true) writes the ORIGINAL device values back; its release (on=false) re-asserts
     * the keys.
     */
    @Synchronized
    fun hold(on: Boolean): Boolean {
        val state = applied ?: return false
        // A hold writes the whole restore list back, including carried-over entries from an
        // earlier marker.
        if (on) state.restore.forEach { hal.set(it) } else state.keys.forEach { hal.set("${it.key}=${it.value}") }
        held = on
        return true
    }

    /** Timer tick: re-assert the chosen values. */
    @Synchronized
    fun reassert(): Boolean {
        val state = applied ?: return false
        if (held) return true // the original values stay in effect while held
        state.keys.forEach { hal.set("${it.key}=${it.value}") }
        reasserts++
        return true
    }

    /**
     * Restore the device exactly as it was FOUND and clear the marker.
     * Returns true when keys were applied (even if the restore failed).
     *
     * The marker is cleared ONLY after every restore assign succeeded; otherwise it is kept as the
     * on-disk recovery state.
     */
    @Synchronized
    fun restore(): Boolean {
        val state = applied ?: return false
        // map runs over every pair before all checks them, so one failing assign does not skip the
        // remaining restores.
        val ok = state.restore.map { kv -> runCatching { hal.set(kv) }.isSuccess }.all { it }
        if (ok) runCatching { marker.clear() } // on failure the marker is KEPT for crash recovery
        applied = null
        restored = ok
        holders = 0
        held = false
        return true
    }

    /** Re-assert only while [token] is STILL the applied state. */
    @Synchronized
    fun reassertIf(token: Applied): Boolean = if (applied === token) reassert() else false

    /** Whether any of [keys] has a readable value on this device. */
    fun knows(keys: List<Key>): Boolean = keys.any { runCatching { valueOf(hal.get(it.key), it.key) }.getOrNull() != null }

    /**
     * Release one holder of the state that [token] identifies. A token that is no longer applied
     * never decrements; the last holder restores the device.
     */
    @Synchronized
    fun restoreIf(token: Applied): Boolean {
        // Once restore() has run, applied changes, so a late release from an earlier holder cannot
        // drop the count for a newer state.
        if (applied !== token) return false // stale token: not the current state, never decrement
        holders--
        if (holders > 0) return false
        return restore() // true even if an assign failed
    }

    /**
     * Write back and return the values recorded in a marker left behind by an unclean death.
     * [applied] is not set, so a later apply captures its baseline afresh. The marker is cleared
     * once every valid entry was written, which also removes one without any valid entry.
     */
    @Synchronized
    fun restorePending(): List<String> {
        // applied and holders are left untouched here. A missing or unreadable marker yields an
        // empty list.
        val text = marker.read() ?: return emptyList()
        val pending = text.lines().map { it.trim() }
            .filter { it.isNotEmpty() && it.contains('=') && KEY.matches(it.substringBefore('=')) && VALUE.matches(it.substringAfter('=')) }
        // Every entry is attempted, even after one has failed; the marker is cleared only if all
        // of them succeeded.
        val ok = pending.map { kv -> runCatching { hal.set(kv) }.isSuccess }.all { it }
        if (ok) runCatching { marker.clear() } // failed restore ⇒ the marker is KEPT for the next attempt
        return pending
    }

    fun json(): JSONObject? {
        val state = applied ?: return null
        return JSONObject()
            .put("method", state.method)
            .put("keys", JSONArray(state.keys.map { it.key }))
            .put("readBack", state.readBack.wire)
            .put("reasserts", reasserts)
            .put("restored", restored)
            .put("held", held)
    }

    /**
     * Re-asserts the keys every [periodMs] while [token] is still applied, until stopped,
     * interrupted, or a tick fails.
     */
    class Reasserter(
        private val keys: MixKeys,
        private val token: Applied,
        private val periodMs: Long,
    ) {
        @Volatile
        private var stopped = false
        private var thread: Thread? = null

        /**
         * stopped is checked first, so a sleep that finishes after stop() does not assert again.
         */
        fun tick(): Boolean = !stopped && keys.reassertIf(token)

        fun start() {
            thread = Thread({
                // The loop ends when the sleep is interrupted or a tick returns false or throws.
                while (runCatching { Thread.sleep(periodMs) }.isSuccess && runCatching { tick() }.getOrDefault(false)) Unit
            }, "relio-mix-reassert").apply { isDaemon = true; start() }
        }

        fun stop() {
            stopped = true
            thread?.interrupt()
        }
    }

    companion object {
        /**
         * Keys are 1 to 64 characters long. Values may be empty and are at most 32 characters.
         */
        private val KEY = Regex("[A-Za-z0-9_.]{1,64}")
        private val VALUE = Regex("[A-Za-z0-9_.-]{0,32}")

        /** Value of [key] in an AudioManager.getParameters() reply, or null when absent or empty. */
        fun valueOf(reply: String?, key: String): String? {
            reply ?: return null
            if (reply.isBlank()) return null
            for (pair in reply.split(';')) {
                val index = pair.indexOf('=')
                // index > 0 skips pairs with an empty key, and an empty value counts as absent.
                // For example, "a=1; b =2" with key "b" gives "2", and "b=" gives null.
                if (index > 0 && pair.substring(0, index).trim() == key) return pair.substring(index + 1).trim().ifEmpty { null }
            }
            return null
        }

        /** Production wiring. */
        val live: MixKeys by lazy {
            MixKeys(
                hal = object : Hal {
                    // A failing query reads as null, which makes the key count as unreadable.
                    override fun get(key: String): String? = runCatching { ShellEnv.audioManager.getParameters(key) }.getOrNull()
                    // Errors are not caught here; per the Hal contract they reach the caller.
                    override fun set(kv: String) = ShellEnv.audioManager.setParameters(kv)
                },
                marker = object : Marker {
                    private val file = File("/data/local/tmp/relio-mix-keys")
                    override fun write(text: String): Boolean = runCatching { file.writeText(text) }.isSuccess
                    override fun read(): String? = runCatching { if (file.exists()) file.readText() else null }.getOrNull()
                    override fun clear() { runCatching { file.delete() } }
                },
            )
        }
    }
}
