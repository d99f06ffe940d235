/*
 * Keeps one signed call-audio profile document in a single-row SQLite table, serves it from
 * memory, and refreshes it from a relay over HTTPS. current() loads it once, from the table or
 * else from a bundled asset, verifies it, and caches the result, null included. refresh() reads
 * the stored seq, fetched_at and etag, decides from them, the last try and the due flag whether to
 * pull, then calls ProfileFetch.fetch with RelayHttp, a key-store-backed ChipKey and the install
 * id. It verifies the reply, overwrites the row and swaps the cache under the object lock.
 * markDue() makes the next refresh() pull.
 */
package com.ralvotec.relio.callsound

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import app.tether.TetherApp
import app.tether.link.LinkLog
import app.tether.update.RelioFeed
import com.ralvotec.relio.RelioDb
import com.ralvotec.relio.RelioState
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

/**
 * The call-audio profile table pull. One signed doc, one DB row, refreshed at most daily
 * unless forced or marked due. Every failure is swallowed and logged; the stored table or
 * the built-in order keeps steering.
 */
object AudioProfilesSync {
    private const val TAG = "Tether"
    const val ALIAS = "relio.profile.1"
    const val TABLE = "call_audio_profiles"
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day.
     */
    const val EVERY_MS = 24 * 3600 * 1000L

    @Volatile private var due = false
    /**
     * Held only in memory, so it starts at 0 in each process and does not hold back the first
     * pull.
     */
    @Volatile private var lastTry = 0L
    /**
     * The last refusal code written to LinkLog, so a repeated code is logged once.
     */
    @Volatile private var lastRefusal: String? = null
    @Volatile private var cached: AudioProfilesFeed.Doc? = null
    /**
     * Becomes true even when loading failed, so a null cache is not retried until refresh() stores
     * a doc.
     */
    @Volatile private var loaded = false

    /**
     * The CHECK(id = 1) constraint limits the table to a single row; the table is created on every
     * access if it is absent.
     */
    private fun db(ctx: Context): SQLiteDatabase = RelioDb.get(ctx.applicationContext).apply {
        execSQL("CREATE TABLE IF NOT EXISTS $TABLE (id INTEGER PRIMARY KEY CHECK(id = 1), " +
                "seq INTEGER NOT NULL, issued INTEGER NOT NULL, expires INTEGER NOT NULL, " +
                "doc TEXT NOT NULL, fetched_at INTEGER NOT NULL, etag TEXT NOT NULL DEFAULT '')")
    }

    /** The installed app's version code, or 0 when it can't be read. */
    private fun versionCode(ctx: Context): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }.getOrDefault(0L)

    /**
     * Double-checked: the unlocked fast path reads the volatile flag, and the locked path repeats
     * the check so only one thread loads.
     */
    fun current(ctx: Context): AudioProfilesFeed.Doc? {
        if (loaded) return cached
        synchronized(this) {
            if (loaded) return cached
            cached = runCatching {
                val signer = RelioFeed.installedSigner(ctx)
                var doc: String? = db(ctx).rawQuery("SELECT doc FROM $TABLE WHERE id = 1", null).use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
                val fromDb = doc != null
                if (doc == null) {
                    doc = runCatching {
                        ctx.assets.open("audio-profiles-v1.json").use { it.readBytes().toString(Charsets.UTF_8) }
                    }.getOrNull()
                }
                // Passes 0L as the stored seq, where refresh() passes the row's seq.
                doc?.let { AudioProfilesFeed.verify(it, signer, 0L, versionCode(ctx), true) }?.also {
                    Log.i(TAG, "audio profiles: seq ${it.seq} read (${if (fromDb) "relio.db" else "APK snapshot"})")
                }
            }.onFailure { Log.w(TAG, "audio profiles: not read (${it.message})") }.getOrNull()
            loaded = true
            return cached
        }
    }

    /**
     * The flag works within this process; zeroing fetched_at keeps the row stale across restarts.
     * With no row, the update changes nothing.
     */
    fun markDue(ctx: Context) {
        due = true
        // Clearing the freshness stamp lets the next refresh pull again.
        runCatching { db(ctx).execSQL("UPDATE $TABLE SET fetched_at = 0 WHERE id = 1") }
    }

    /**
     * Every exception, network errors included, becomes the pair (-1, null).
     */
    class RelayHttp(private val door: String = "profile/") : ProfileFetch.Http {
        override fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> = try { send(path, body) } catch (_: Throwable) { -1 to null }
        private fun send(path: String, body: JSONObject): Pair<Int, JSONObject?> {
            val c = URL("https://api.relay-host.example/$door$path").openConnection() as HttpURLConnection
            // Redirects are not followed, so a 3xx code is returned as it is.
            c.connectTimeout = 15_000; c.readTimeout = 20_000; c.instanceFollowRedirects = false
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            try {
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                // A null errorStream gives a null body; a body that is not JSON also yields null
                // next to the code.
                val text = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.use { String(readCapped(it, 512 * 1024), Charsets.UTF_8) }
                return code to text?.let { runCatching { JSONObject(it) }.getOrNull() }
            } finally { c.disconnect() }
        }
    }
    private fun readCapped(s: InputStream, max: Int): ByteArray {
        val o = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        // Each read is bounded by the space left: after 520,000 bytes, at most 4,288 more are
        // requested. A negative count (end of stream) stops early.
        while (o.size() < max) { val n = s.read(buf, 0, minOf(buf.size, max - o.size())); if (n < 0) break; o.write(buf, 0, n) }
        return o.toByteArray()
    }

    /**
     * Every key-store step runs inside gate.work.
     */
    class ChipKey(ctx: Context) : ProfileFetch.Signer {
        private val gate = (ctx.applicationContext as TetherApp).keys.gate
        private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        override fun hasKey() = runCatching { gate.work { store().containsAlias(ALIAS) } }.getOrDefault(false)
        /**
         * Any existing key under ALIAS is deleted first, so each attestation leaves a fresh P-256
         * signing key bound to this challenge. Returns the encoded certificate chain, or an empty
         * list.
         */
        override fun attest(challenge: ByteArray): List<ByteArray> = gate.work {
            val st = store()
            if (st.containsAlias(ALIAS)) st.deleteEntry(ALIAS)
            val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .build()
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(spec); generateKeyPair()
            }
            st.getCertificateChain(ALIAS)?.map { it.encoded } ?: emptyList()
        }
        /**
         * If no key is stored under ALIAS, the null result fails the PrivateKey cast and this
         * throws.
         */
        override fun sign(data: ByteArray): ByteArray {
            val key = gate.work {
                (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    .getKey(ALIAS, null) as PrivateKey)
            }
            return gate.sign("SHA256withECDSA", key, data)
        }
    }

    /**
     * Example: seq 7, 40 order rows, 2 rejected, missing a and b gives "...profiles 7 stored (40
     * order rows, 2 rejected, methods not in this version: a/b)".
     */
    fun storedLine(doc: AudioProfilesFeed.Doc): String {
        val b = doc.body
        val rej = if (b.rejected > 0) ", ${b.rejected} rejected" else ""
        val miss = if (b.missing.isEmpty()) "" else ", methods not in this version: ${b.missing.joinToString("/")}"
        return "call audio: signed audio profiles ${doc.seq} stored (${b.order.size} order rows$rej$miss)"
    }

    /** Skips while the stored row or the last try is under a day old, unless forced or
     *  marked due, and never during a call. Every failure is logged and swallowed. */
    fun refresh(ctx: Context, callGoing: () -> Boolean, force: Boolean = false) {
        runCatching {
            val db = db(ctx)
            val stored = db.rawQuery("SELECT seq, fetched_at, etag FROM $TABLE WHERE id = 1", null).use {
                // With no row, seq 0, fetched_at 0 and an empty etag make the window checks below
                // fail.
                if (it.moveToFirst()) Triple(it.getLong(0), it.getLong(1), it.getString(2)) else Triple(0L, 0L, "")
            }
            val (seq, fetchedAt, etag) = stored
            val now = System.currentTimeMillis()
            // The daily wait applies only when not forced, not due and the etag is empty.
            if (!force && !due && etag.isEmpty()) {
                // A negative difference, such as a clock set back, counts as outside the window.
                val sinceOk = now - fetchedAt in 0 until EVERY_MS
                val triesOk = now - lastTry in 0 until EVERY_MS
                // Within the daily window after a stored pull or a try, do nothing.
                if (sinceOk || triesOk) return@runCatching
            }
            // Checked before lastTry is set, so a try skipped for a call does not start the daily
            // wait.
            if (callGoing()) return@runCatching
            // Set before fetching, so a failed network attempt also waits a day.
            lastTry = now
            due = false

            val http = RelayHttp()
            val sdk = Build.VERSION.SDK_INT
            val phone = ProfileFetch.Phone(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty(),
                Build.DEVICE.orEmpty(), sdk, versionCode(ctx))
            val t0 = SystemClock.elapsedRealtime()
            val body = try {
                ProfileFetch.fetch(http, ChipKey(ctx), install(ctx), phone)
            } catch (e: ProfileFetch.Refused) {
                // Nothing verified, nothing stored, the built-in order stays;
                // the freshness clock still advances so a refused pull retries daily.
                db.execSQL("UPDATE $TABLE SET fetched_at = ?, etag = '' WHERE id = 1", arrayOf(now))
                if (e.code != lastRefusal) { lastRefusal = e.code
                    LinkLog.add("call audio: this phone's sound table was not given (${e.code}); the built-in order stays") }
                return@runCatching
            }
            // The size is checked in UTF-8 bytes before verification.
            if (body.toByteArray(Charsets.UTF_8).size > AudioProfilesFeed.MAX_BYTES) throw AudioProfilesFeed.Invalid("Audio profiles too large")
            val doc = AudioProfilesFeed.verify(body, RelioFeed.installedSigner(ctx), seq, versionCode(ctx), true)
            // Replaces the single row; etag is reset to empty, so the daily window applies from
            // now.
            db.execSQL("INSERT OR REPLACE INTO $TABLE(id, seq, issued, expires, doc, fetched_at, etag) VALUES(1,?,?,?,?,?,?)",
                arrayOf(doc.seq, doc.issued, doc.expires, doc.text, now, ""))
            // Set under the lock so current() returns this doc without rereading the table.
            synchronized(this) { cached = doc; loaded = true }
            // Cleared so that a later refusal is logged even if its code matches the earlier one.
            lastRefusal = null
            // Only a new seq is logged; an unchanged one stays quiet.
            if (doc.seq != seq) LinkLog.add("${storedLine(doc)} (this model's own, private; " +
                "${SystemClock.elapsedRealtime() - t0} ms)")
        }.onFailure { Log.w(TAG, "audio profiles: not refreshed (${it.javaClass.simpleName}: ${it.message})") }
    }

    /** The relay's install id: 16 random bytes as hex, kept in the profile prefs and
     *  reused while it is well-formed. */
    internal fun install(ctx: Context): String {
        val prefs = RelioState.prefs(ctx, "profile")
        // Accepts only 32 lowercase hex characters; anything else is replaced.
        prefs.getString("install", null)?.takeIf { it.matches(Regex("[0-9a-f]{32}")) }?.let { return it }
        val b = ByteArray(16); SecureRandom().nextBytes(b)
        // Formatting a Byte with %02x gives two hex digits even for negative values, so the id is
        // always 32 characters and passes the check above.
        val id = b.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("install", id).apply()
        return id
    }
}
