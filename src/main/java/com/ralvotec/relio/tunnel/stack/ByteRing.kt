package com.ralvotec.relio.tunnel.stack

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

// growable byte ring: a small floor that is exempt from the budget, then
// capacity doubling up to max, charged to the shared budget. Channel I/O goes
// through a ByteBuffer view over the ring's array.
class ByteRing(private val max: Int, private val budget: Budget) {
    private var buf = EMPTY
    private var view: ByteBuffer = EMPTY_VIEW
    private var head = 0
    var size = 0
        private set
    private val small = minOf(MIN_RING, max)

    fun canTake(): Boolean {
        if (size >= max) return false                 // full ring never takes more
        if (size < buf.size) return true              // room without growing, always
        val grow = grown(size + 1)                    // capacity after growing for one more byte
        // Growth that stays within the floor is never refused, matching the forced take in ensure.
        return grow <= small || budget.fits(grow - buf.size)
    }

    // copy in, clipped to max; 0 if the ring can't grow to hold it
    fun append(src: ByteArray, off: Int, len: Int): Int {
        // Clipped to max, so a short count means the ring is near full, not an error.
        val n = minOf(len, max - size)
        if (n <= 0 || !ensure(size + n)) return 0
        val cap = buf.size
        var t = head + size
        if (t >= cap) t -= cap
        var first = minOf(n, cap - t)
        System.arraycopy(src, off, buf, t, first)
        if (first < n) System.arraycopy(src, off + first, buf, 0, n - first)
        size += n
        return n
    }

    // read straight into the ring's contiguous free run (never across the
    // wrap point); returns the channel's read result
    @Throws(IOException::class)
    fun readFrom(ch: ReadableByteChannel): Int {
        if (size >= max) return 0
        // A full buffer must grow first; returning 0 here means no room, not end of stream.
        if (size == buf.size && !ensure(size + 1)) return 0
        // An empty ring restarts at index 0 so the whole buffer is one free run.
        if (size == 0) head = 0
        val cap = buf.size
        var t = head + size
        if (t >= cap) t -= cap
        // When data wraps, free space ends at head; otherwise at the array end, and the space
        // before head waits for the next read.
        val runEnd = if (t < head) head else cap
        view.limit(runEnd)
        view.position(t)
        val n = ch.read(view)
        if (n > 0) size += n
        return n
    }

    // drain the contiguous run at head with a single write
    @Throws(IOException::class)
    fun writeTo(ch: WritableByteChannel): Int {
        if (size == 0) return 0
        // Stops at the array end; wrapped data takes a second call.
        val n = minOf(size, buf.size - head)
        view.limit(head + n)
        view.position(head)
        val w = ch.write(view)
        if (w > 0) discard(w)
        return w
    }

    // copy a range without consuming it
    fun copyOut(offset: Int, dst: ByteArray, dstOff: Int, len: Int) {
        if (offset < 0 || len < 0 || offset + len > size) throw IllegalStateException("ring range")
        val cap = buf.size
        var t = head + offset
        if (t >= cap) t -= cap
        val n = minOf(len, cap - t)
        if (len != 0) System.arraycopy(buf, t, dst, dstOff, n)
        if (n < len) System.arraycopy(buf, 0, dst, dstOff + n, len - n)
    }

    fun discard(n: Int) {
        val count = minOf(maxOf(n, 0), size)
        if (count == 0) return
        head += count
        if (head >= buf.size) head -= buf.size
        size -= count
        if (size == 0) {
            head = 0                                 // empty ring: free a buffer grown past the floor
            // A ring at floor size keeps its buffer, so refilling it costs no allocation.
            if (buf.size > small) release()
        }
    }

    fun release() {
        if (buf.size != 0) budget.give(buf.size)
        buf = EMPTY
        view = EMPTY_VIEW
        head = 0
        size = 0
    }

    private fun grown(need: Int): Int {
        val target = minOf(need, max)
        var next = if (buf.size == 0) small else buf.size
        // Doubles but clamps to max without overflow: with max 10000 and a 4096 floor it goes
        // 4096, 8192, 10000.
        while (next < target) next = if (next >= max - next) max else next * 2
        return next
    }

    private fun ensure(need: Int): Boolean {
        if (minOf(need, max) <= buf.size) return true
        val next = grown(need)
        // Only the increase is charged; the take is forced while the new capacity is within the
        // floor.
        if (!budget.take(next - buf.size, next <= small)) return false
        val grown = ByteArray(next)
        if (size > 0) {
            // Unwraps the data to the start of the new array, which is why head resets to 0.
            val first = minOf(size, buf.size - head)
            System.arraycopy(buf, head, grown, 0, first)
            if (first < size) System.arraycopy(buf, 0, grown, first, size - first)
        }
        buf = grown
        view = ByteBuffer.wrap(grown)
        head = 0
        return true
    }

    private companion object {
        val EMPTY = ByteArray(0)
        val EMPTY_VIEW: ByteBuffer = ByteBuffer.wrap(EMPTY)
        const val MIN_RING = 4 * 1024
    }
}
