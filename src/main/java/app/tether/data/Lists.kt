package app.tether.data

import android.content.ContentValues
import android.content.Context
import android.provider.BlockedNumberContract
import android.provider.BlockedNumberContract.BlockedNumbers
import app.tether.core.numberKey
import com.ralvotec.relio.RelioState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocked numbers and muted conversations. Blocks go to Android's blocked numbers where this app
 * may write them (it holds the dialer or SMS role), else to the app's own list, which the call
 * screening and the in-call service enforce. Store "lists": "blocked" and "muted" string sets.
 */
class Lists(private val ctx: Context) {

    private val prefs get() = RelioState.prefs(ctx, "lists")

    private fun set(key: String): Set<String> = prefs.getStringSet(key, null).orEmpty()

    /** Same number when the last 9 digits agree; a sender without digits must match whole. */
    private fun same(a: String, b: String): Boolean {
        val k = numberKey(a)
        return if (k.isEmpty()) a.trim().equals(b.trim(), ignoreCase = true) else k == numberKey(b)
    }

    /** Whether Android's blocked numbers can be read and written by this app now. */
    fun systemAvailable(): Boolean = runCatching {
        BlockedNumberContract.canCurrentUserBlockNumbers(ctx) &&
            ctx.contentResolver.query(BlockedNumbers.CONTENT_URI, arrayOf(BlockedNumbers.COLUMN_ID),
                null, null, null)?.use { true } == true
    }.getOrDefault(false)

    fun isBlocked(number: String): Boolean {
        if (number.isBlank()) return false
        if (set("blocked").any { same(it, number) }) return true
        return systemAvailable() && runCatching { BlockedNumberContract.isBlocked(ctx, number) }.getOrDefault(false)
    }

    /** Blocks or unblocks [number]; returns where the block went: "system", "tether" or "error". */
    @Synchronized
    fun setBlocked(number: String, on: Boolean): String {
        val n = number.trim()
        if (n.isEmpty()) return "error"
        // An unblock clears the number from both lists, whichever took it.
        val own = set("blocked").filterNot { same(it, n) }.toMutableSet()
        val system = systemAvailable()
        return try {
            if (system) {
                if (on) {
                    if (!BlockedNumberContract.isBlocked(ctx, n)) {
                        ctx.contentResolver.insert(BlockedNumbers.CONTENT_URI,
                            ContentValues().apply { put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, n) })
                            ?: return "error"
                    }
                } else {
                    BlockedNumberContract.unblock(ctx, n)
                }
            } else if (on) {
                own += n
            }
            prefs.edit().putStringSet("blocked", own).apply()
            if (system) "system" else "tether"
        } catch (_: RuntimeException) {
            "error"
        }
    }

    /** Numbers in Android's blocked list (when readable) and the app's own. */
    private fun blocked(): List<String> {
        val out = ArrayList(set("blocked"))
        if (systemAvailable()) runCatching {
            ctx.contentResolver.query(BlockedNumbers.CONTENT_URI,
                arrayOf(BlockedNumbers.COLUMN_ORIGINAL_NUMBER), null, null, null)?.use { c ->
                while (c.moveToNext()) c.getString(0)?.let { n -> if (out.none { same(it, n) }) out += n }
            }
        }
        return out
    }

    fun muted(): Set<Long> = set("muted").mapNotNull { it.toLongOrNull() }.toSet()

    fun isMuted(thread: Long): Boolean = thread.toString() in set("muted")

    @Synchronized
    fun setMuted(thread: Long, on: Boolean) {
        val next = set("muted").toMutableSet()
        if (on) next += thread.toString() else next -= thread.toString()
        prefs.edit().putStringSet("muted", next).apply()
    }

    /** {blocked: [numbers], muted: [thread ids], system: whether Android's list is in use} */
    fun json(): JSONObject = JSONObject()
        .put("blocked", JSONArray(blocked()))
        .put("muted", JSONArray(muted().sorted()))
        .put("system", systemAvailable())
}
