/*
 * Stores values under a (Long, Int) key pair in three parallel arrays, where a null value marks an
 * empty slot. Lookups, inserts and removals all start at the hashed home slot and walk forward
 * until they find the key or an empty slot. Removal closes the gap by shifting later entries back,
 * so no probe chain is cut. The table doubles before it would pass half full, so an empty slot
 * always exists to end a probe, and the capacity stays a power of two for the mask.
 */
package com.ralvotec.relio.tunnel.stack

// map keyed by (Long, Int): open addressing, linear probing, backward-shift
// deletion (no tombstones)
class FlowMap<V : Any> {
    private var longKeys = LongArray(INITIAL)
    private var intKeys = IntArray(INITIAL)
    private var values = arrayOfNulls<Any>(INITIAL)
    var size = 0
        private set

    /**
     * Stops at the first empty slot; null can never be a stored value because V is non-null.
     */
    operator fun get(a: Long, b: Int): V? {
        val mask = values.size - 1
        var i = slot(a, b, mask)
        while (true) {
            val v = values[i] ?: return null
            if (longKeys[i] == a && intKeys[i] == b) return v as V
            i = (i + 1) and mask
        }
    }

    fun put(a: Long, b: Int, v: V) {
        // With 64 slots, holding 32 entries, the next put gives (32+1)*2 = 66 > 64 and doubles to
        // 128 first, even when the key already exists.
        if ((size + 1) * 2 > values.size) grow()
        val mask = values.size - 1
        var i = slot(a, b, mask)
        while (true) {
            if (values[i] == null) {
                longKeys[i] = a; intKeys[i] = b; values[i] = v; size++
                return
            }
            // Replacing an existing key leaves size unchanged.
            if (longKeys[i] == a && intKeys[i] == b) { values[i] = v; return }
            i = (i + 1) and mask
        }
    }

    fun remove(a: Long, b: Int): V? {
        val mask = values.size - 1
        var i = slot(a, b, mask)
        while (true) {
            val v = values[i] ?: return null
            if (longKeys[i] == a && intKeys[i] == b) {
                values[i] = null
                size--
                // backward-shift: pull displaced entries into the hole so every probe
                // chain stays intact
                var hole = i
                var j = i
                while (true) {
                    j = (j + 1) and mask
                    val next = values[j] ?: return v as V
                    val home = slot(longKeys[j], intKeys[j], mask)
                    // an entry whose home lies cyclically in (hole, j] stays reachable where it is
                    val reachable = if (hole <= j) home in (hole + 1)..j else home > hole || home <= j
                    if (!reachable) {
                        longKeys[hole] = longKeys[j]
                        intKeys[hole] = intKeys[j]
                        values[hole] = next
                        values[j] = null
                        hole = j
                    }
                }
            }
            i = (i + 1) and mask
        }
    }

    private fun slot(a: Long, b: Int, mask: Int): Int {
        // Multiplying and xor-shifting twice moves high key bits into the low bits that the mask
        // keeps.
        var h = (a * GOLDEN) + b
        h = (h xor (h ushr 32)) * GOLDEN
        h = h xor (h ushr 29)
        return h.toInt() and mask
    }

    /**
     * Keys are already distinct, so entries are placed in the first free slot without comparing
     * keys.
     */
    private fun grow() {
        val oldL = longKeys; val oldI = intKeys; val oldV = values
        longKeys = LongArray(oldL.size * 2)
        intKeys = IntArray(oldV.size * 2)
        values = arrayOfNulls(oldV.size * 2)
        val mask = values.size - 1
        for (i in oldV.indices) {
            val v = oldV[i] ?: continue
            var j = slot(oldL[i], oldI[i], mask)
            while (values[j] != null) j = (j + 1) and mask
            longKeys[j] = oldL[i]
            intKeys[j] = oldI[i]
            values[j] = v
        }
    }

    private companion object {
        const val INITIAL = 64
        const val GOLDEN = -0x61c8864680b583ebL
    }
}
