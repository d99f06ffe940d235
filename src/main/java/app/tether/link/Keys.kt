package app.tether.link

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import app.tether.core.P256
import app.tether.core.PairingCode
import app.tether.core.PairingTokens
import com.ralvotec.relio.DeviceSpec
import com.ralvotec.relio.RelioPairingWindow
import com.ralvotec.relio.RelioState
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hub's long-term static P-256 key, its pairing window, and its centrals.
 *
 * The private key lives in the Android Keystore whenever it can. The keystore
 * key is checked with an actual key agreement, and if that fails an ordinary
 * software key is persisted and used from then on.
 *
 * Centrals are remembered by their static key, name, kind and pairing time,
 * as one JSON list under "centrals".
 */
class Keys(private val ctx: Context) {

    /** One remembered companion. [pairedAt] is in ms, 0 when unknown. */
    data class Central(val key: ByteArray, val name: String,
                       val kind: String = "iphone", val pairedAt: Long = 0) {
        /**
         * Stored as the "key" field. Equality on Central compares the array by reference, so
         * lookups use contentEquals instead.
         */
        val id: String get() = Base64.encodeToString(key, Base64.NO_WRAP)
    }

    /** What [KeystoreGate] keeps across starts: a few numbers. */
    interface Store {
        fun keys(): Set<String>
        fun commit(values: Map<String, Long>): Boolean
        fun long_(key: String): Long
    }

    private val prefs = RelioState.prefs(ctx, "keys")

    /** The one path to the Keystore for work that may hang, such as signing with the profile key. */
    internal val gate = KeystoreGate(
        object : Store {
            override fun keys(): Set<String> = prefs.all.keys
            override fun commit(values: Map<String, Long>) =
                prefs.edit().apply { values.forEach { (k, v) -> putLong(k, v) } }.commit()
            override fun long_(key: String) = prefs.getLong(key, 0L)
        },
        boot = {
            val up = SystemClock.elapsedRealtime()
            KeystoreGate.Boot(DeviceSpec.bootCount(ctx).toLong(), System.currentTimeMillis() - up, up)
        },
        // KeyMint is a hardware Keystore of feature version 100 or more.
        risky = {
            KeystoreGate.riskyClass(Build.VERSION.SDK_INT,
                ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, 100))
        },
        onMain = { Looper.myLooper() == Looper.getMainLooper() },
        log = { Log.i(TAG, it) },
    )

    private val ks by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    /** Pairing window with its TTL and grace period. */
    private val window = RelioPairingWindow(PAIRING_TTL_MS, PAIRING_GRACE_MS)
    /** Repeat-pairing tokens for remembered centrals. */
    private val repeatPairing = PairingTokens(REPEAT_PAIR_MS)

    /** Expiry of the open pairing window. */
    val pairingExpiry: Long get() = window.expiry

    private var cached: Pair<PrivateKey, ByteArray>? = null

    /** The static private key, created on first read. Reading this on the main
     *  thread may block while the keystore is being set up. */
    val staticPrivate: PrivateKey by lazy { loadOrCreate().first }
    /** The static public key in wire form, created on first read. */
    val staticPublic: ByteArray by lazy { loadOrCreate().second }

    @Synchronized
    private fun loadOrCreate(): Pair<PrivateKey, ByteArray> {
        // Both lazy properties call this, so the cache makes the second read reuse the first
        // result instead of probing the keystore again.
        cached?.let { return it }
        // Once "software_key" is set, later starts skip the keystore entirely.
        val usable = if (!prefs.getBoolean("software_key", false)) try {
            // Probes the keystore key with a real key agreement against a throwaway key. Any
            // failure, including key generation, falls through to the software key.
            keystore().also { P256.ecdh(it.first, P256.encode(P256.generate().public)) }
        } catch (t: Throwable) {
            Log.w(TAG, "Keystore ECDH unavailable, using a software key", t)
            // The flag is persisted before the software key is loaded, so the keystore is not
            // retried on the next start.
            prefs.edit().putBoolean("software_key", true).apply(); software()
        } else software()
        cached = usable
        return usable
    }

    private fun keystore(): Pair<PrivateKey, ByteArray> {
        // A key is generated only when the alias is absent; otherwise the existing keystore key is
        // reused.
        if (!ks.containsAlias(ALIAS)) KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_AGREE_KEY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
        }.generateKeyPair()
        val priv = ks.getKey(ALIAS, null) as PrivateKey
        // The public key is read from the alias certificate and rebuilt from its X.509 encoding
        // before being put into wire form.
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(ks.getCertificate(ALIAS).publicKey.encoded))
        return priv to P256.encode(pub)
    }

    private fun software(): Pair<PrivateKey, ByteArray> {
        // "sw_priv" and "sw_pub" are only ever written together, so a stored private key implies a
        // stored public key.
        prefs.getString("sw_priv", null)?.let { b64 ->
            val priv = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP)))
            return priv to Base64.decode(prefs.getString("sw_pub", "")!!, Base64.NO_WRAP)
        }
        val kp = P256.generate(); val pub = P256.encode(kp.public)
        prefs.edit()
            .putString("sw_priv", Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .putString("sw_pub", Base64.encodeToString(pub, Base64.NO_WRAP)).apply()
        return kp.private to pub
    }

    // ---- Centrals: a JSON list of { key, name, kind, pairedAt } under "centrals".

    /** List access may synchronously migrate the one-key layout. Serialize the
     *  migration to prevent concurrent callers from appending the same key. */
    @Synchronized
    fun centrals(): List<Central> {
        // One-time migration from the old single paired companion. Legacy
        // entries default to the iphone kind.
        val k = prefs.getString("central", null)
        // save() replaces the whole "centrals" value, so the list becomes exactly this one entry.
        // Its pairedAt is 0, so it is not written.
        if (k != null) {
            val name = prefs.getString("central_name", null) ?: "iPhone"
            prefs.edit().remove("central").remove("central_name").apply()
            save(listOf(Central(Base64.decode(k, Base64.NO_WRAP), name)))
        }
        // An absent list reads as empty.
        val arr = JSONArray(prefs.getString("centrals", "[]")!!)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Central(Base64.decode(o.getString("key"), Base64.NO_WRAP),
                o.optString("name", "iPhone"), o.optString("kind", "iphone"),
                o.optLong("pairedAt", 0))
        }
    }

    private fun save(list: List<Central>) {
        val arr = JSONArray()
        list.forEach {
            // pairedAt is only written when it is known (> 0).
            val o = JSONObject().put("key", it.id).put("name", it.name).put("kind", it.kind)
            // Reading back with optLong(..., 0) restores 0, so omitting it loses nothing.
            if (it.pairedAt > 0) o.put("pairedAt", it.pairedAt)
            arr.put(o)
        }
        prefs.edit().putString("centrals", arr.toString()).apply()
    }

    /** Whether this static key is already remembered. */
    fun isKnown(key: ByteArray) = centrals().any { it.key.contentEquals(key) }

    /** The entry a static key opens under, or null if unknown. */
    fun central(key: ByteArray?) = key?.let { k -> centrals().firstOrNull { it.key.contentEquals(k) } }

    /**
     * Any entry for the same key is dropped first, so a re-pair leaves one entry, moves it to the
     * end and refreshes pairedAt.
     */
    @Synchronized
    fun addCentral(key: ByteArray, name: String, kind: String = "iphone") =
        save(centrals().filterNot { it.key.contentEquals(key) } +
            Central(key, name, kind, System.currentTimeMillis()))
    /** Rename or retype a remembered key without disturbing its pairedAt;
     *  no-op (no write) when nothing changed. */
    @Synchronized
    fun updateCentral(key: ByteArray, name: String, kind: String) {
        val list = centrals()
        // Also returns when the key is not remembered at all.
        if (list.none { it.key.contentEquals(key) && (it.name != name || it.kind != kind) }) return
        save(list.map {
            if (it.key.contentEquals(key)) it.copy(name = name, kind = kind) else it
        })
    }
    @Synchronized
    fun removeCentral(key: ByteArray) = save(centrals().filterNot { it.key.contentEquals(key) })

    // ---- Backup of the centrals list ----

    /** The current persisted centrals JSON; null when none were ever saved. */
    fun snapshot(): String? = centrals().let { prefs.getString("centrals", null) }

    /** Replace the persisted centrals JSON; null clears it. */
    fun restore(json: String?) {
        val e = prefs.edit()
        // After a null restore, snapshot() returns null again.
        if (json == null) e.remove("centrals") else e.putString("centrals", json)
        e.apply()
    }

    // ---- Pairing ----
    fun isPaired() = centrals().isNotEmpty()

    /** Open a pairing window with a fresh 16-byte token and return the code
     *  to show. */
    fun openPairing(): PairingCode {
        val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
        window.open(token)
        // This may be the first read of staticPublic and so create the key.
        return PairingCode(staticPublic, token, deviceName())
    }

    /** The code for the current open window, or null if none is open. */
    fun openPairingCurrent(): PairingCode? = window.current()?.let { t ->
        PairingCode(staticPublic, t, deviceName())
    }

    /** The token of the open pairing window, or null if none is open. */
    fun currentToken(): ByteArray? = window.current()
    fun closePairing() { window.close() }

    /** A pairing succeeded: record the token for repeat pairing when there is
     *  one, and close the window. */
    fun completePairing(centralKey: ByteArray, token: ByteArray? = currentToken()) {
        // Without a token nothing is recorded, but the window is still closed.
        if (token != null) repeatPairing.completed(token, centralKey)
        closePairing()
    }
    /** The repeat-pairing token for a central, based on the current or grace
     *  token. */
    fun tokenFor(centralKey: ByteArray): ByteArray? =
        repeatPairing.tokenFor(centralKey, currentToken() ?: window.grace())

    /** The grace token, when there is one and it differs from [tokenFor]. */
    fun graceTokenFor(centralKey: ByteArray): ByteArray? {
        val successor = tokenFor(centralKey) ?: return null
        val prev = window.grace() ?: return null
        // Also null when there is no successor or no grace token.
        return prev.takeUnless { it.contentEquals(successor) }
    }

    /** The pair key kept from a central's last handshake, for its mode-2 hellos. */
    fun pairKeyFor(centralKey: ByteArray): ByteArray? =
        prefs.getString(PAIR_KEY + Base64.encodeToString(centralKey, Base64.NO_WRAP), null)
            ?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun storePairKey(centralKey: ByteArray, pairKey: ByteArray) {
        prefs.edit().putString(PAIR_KEY + Base64.encodeToString(centralKey, Base64.NO_WRAP),
            Base64.encodeToString(pairKey, Base64.NO_WRAP)).apply()
    }

    fun deviceName(): String =
        Settings.Global.getString(ctx.contentResolver, "device_name") ?: Build.MODEL

    companion object {
        const val TAG = "Tether"
        /**
         * 5 × 60,000 = 300,000 ms.
         */
        const val PAIRING_TTL_MS = 5 * 60_000L
        const val PAIRING_GRACE_MS = 30_000L
        /**
         * 10 × 60,000 = 600,000 ms.
         */
        const val REPEAT_PAIR_MS = 10 * 60_000L
        const val ALIAS = "tether_static_p256"
        private const val PAIR_KEY = "pair_key/"
    }
}
