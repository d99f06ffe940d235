package com.ralvotec.relio

import java.security.PrivateKey
import java.util.concurrent.ConcurrentHashMap

/**
 * The `epoch` table phone-side, and the [FileServer.Keyring] built on it: every key it
 * hands out belongs to one of the epochs opened here.
 *
 * Every find checks the epoch's lifetime and pairing too.
 */
class FileEpochs(
    private val rows: EpochRows,
    private val centrals: () -> List<ByteArray>,   // the paired centrals' public keys
    private val ownPrivate: () -> PrivateKey,
    private val ownPublic: () -> ByteArray,
    private val clock: () -> Long = System::currentTimeMillis,
) : FileServer.Keyring {

    /** epoch id → the full epoch, only for ids that were verified. */
    private val cache = ConcurrentHashMap<String, FileKeys.Epoch>()

    /** This central's public key, if it is still paired. */
    private fun pairedKey(central: String): ByteArray? =
        centrals().firstOrNull { FileKeys.centralId(it) == central }

    /** Open an epoch from the central's key and nonces, store its row and cache it. */
    @Synchronized
    fun open(sC: ByteArray, rC: ByteArray, rP: ByteArray = FileKeys.randomBytes()): FileKeys.Epoch {
        val now = clock()
        val e = FileKeys.phoneEpoch(ownPrivate(), ownPublic(), sC, rC, rP, now)
        // The nonces are cloned, so later changes to the caller's arrays cannot reach the stored
        // row.
        rows.insert(EpochRow(e.central, e.id, rC.clone(), rP.clone(), e.created, e.expires), now)
        cache[e.id] = e
        retainCache()
        return e
    }

    override fun find(epoch: String?): FileKeys.Epoch? {
        // A malformed id is rejected before storage or the lock is touched.
        if (epoch == null || epoch.length != 16) return null   // malformed id
        var e = cache[epoch]
        if (e == null) synchronized(this) {
            // This re-reads under the lock, since another thread may have loaded the same epoch
            // meanwhile.
            cache[epoch]?.let { e = it; return@synchronized }
            val row = rows.all().firstOrNull { it.epoch == epoch } ?: return@synchronized
            // The row's central must still be paired
            val sC = pairedKey(row.central) ?: return@synchronized
            // Recompute the epoch and accept it only if its id matches the row
            val computed = FileKeys.phoneEpoch(ownPrivate(), ownPublic(), sC,
                row.rC, row.rP, row.created, row.expires)
            // When the recomputed id differs from the row, nothing is returned or cached.
            e = computed.takeIf { it.id == row.epoch }
            e?.let { cache[it.id] = it }
        }
        // A cache hit still passes through valid, so expiry and unpairing are checked on every
        // find.
        return e?.takeIf(::valid)   // only valid epochs are returned
    }

    /**
     * An epoch whose row was removed is invalid even before it expires, because retainCache has
     * dropped it from the cache.
     */
    override fun valid(e: FileKeys.Epoch): Boolean =
        !e.expired(clock()) && pairedKey(e.central) != null && cache.containsKey(e.id)

    /** Is there any unexpired epoch row for a still-paired central? */
    fun any(): Boolean {
        val now = clock()
        val paired = centrals().map(FileKeys::centralId).toSet()
        // The comparison is strict: a row whose expires equals now no longer counts.
        return rows.all().any { it.central in paired && it.expires > now }
    }

    /** Delete expired rows and the rows of centrals that are no longer paired. */
    @Synchronized
    fun prune() {
        rows.deleteExpired(clock())
        val paired = centrals().map(FileKeys::centralId).toSet()
        // Each unpaired central is deleted once, however many rows it has.
        rows.all().map { it.central }.toSet().forEach { if (it !in paired) rows.deleteCentral(it) }
        retainCache()
    }

    /** Drop all epochs of a central. */
    @Synchronized
    fun forget(central: String) {
        rows.deleteCentral(central)
        retainCache()
    }

    /** Drop cached epochs whose rows are gone (pruned or forgotten), so a dead epoch can
     *  never be answered from memory either. */
    private fun retainCache() {
        // This removes entries from the map itself through its key view.
        cache.keys.retainAll(rows.all().map { it.epoch }.toSet())
    }
}
