package com.ralvotec.relio

/**
 * Admission for incoming link sockets: a cap on connections still opening plus
 * per-address and overall per-minute rate limits.
 */
class LinkGate(
    private val maxOpening: Int = MAX_OPENING,
) {
    /** Sockets admitted and not yet released. */
    private var opening = 0
    /** Admission stamps per address within the last minute. */
    private val perIp = HashMap<String, ArrayDeque<Long>>()
    /** All admission stamps within the last minute. */
    private val all = ArrayDeque<Long>()

    enum class Admit { OK, BUSY, RATE_IP, RATE_ALL }

    @Synchronized
    fun admit(ip: String, now: Long): Admit {
        // Pruning first makes every count below cover only the last minute.
        prune(now)
        // Every refusal returns before any stamp is added, so refused sockets use no rate budget.
        if (opening >= maxOpening) return Admit.BUSY
        // A refused address may leave an empty deque here; the next prune removes it.
        val stamps = perIp.getOrPut(ip) { ArrayDeque() }
        if (stamps.size >= PER_IP_PER_MIN) return Admit.RATE_IP
        if (all.size >= ALL_PER_MIN) return Admit.RATE_ALL
        stamps.addLast(now)
        all.addLast(now)
        opening++
        return Admit.OK
    }

    @Synchronized
    fun release() {
        // Floored at zero so an extra release cannot drive the count negative.
        if (opening > 0) opening--
    }

    @Synchronized
    fun openingNow(): Int = opening

    /** Drops stamps older than a minute and addresses left without any. */
    private fun prune(now: Long) {
        // Stamps are appended in call order, so with a non-decreasing now only the head needs
        // checking. A stamp exactly MINUTE old is already dropped.
        while (all.isNotEmpty() && now - all.first() >= MINUTE) all.removeFirst()
        val entries = perIp.entries.iterator()
        while (entries.hasNext()) {
            val stamps = entries.next().value
            while (stamps.isNotEmpty() && now - stamps.first() >= MINUTE) stamps.removeFirst()
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            if (stamps.isEmpty()) entries.remove()
        }
    }

    /** What to do with the first record of an incoming link. */
    enum class First {
        RESUME,
        SEALED,
        REJECT_PAIR,
        CLOSE,
    }

    companion object {
        const val PORT = 46612
        const val PORT_LAST = 46619
        private const val MINUTE = 60_000L
        /** Connections that may be opening at once. */
        const val MAX_OPENING = 4
        const val PER_IP_PER_MIN = 6
        const val ALL_PER_MIN = 30
        const val ESTABLISH_MS = 5000L
        /** Below this age an up link keeps a fresh wifi link from replacing it. */
        const val BLUETOOTH_FRESH_MS = 5000L
        /** Largest HELLO body accepted as a first record. */
        const val MAX_HELLO = 256
        const val HELLO_MS = 3000
        /** The HELLO record kind. */
        private const val KIND_HELLO: Int = 1
        /** HELLO mode byte for resume. */
        private const val MODE_RESUME: Int = 0
        /** HELLO mode byte for pairing. */
        private const val MODE_PAIR: Int = 1

        /** On when paired and the setting is not "off". */
        fun enabled(paired: Boolean, setting: String?): Boolean =
            paired && setting != "off"

        /**
         * Classifies a first record: a 184-byte record of kind 0x71 is sealed;
         * a HELLO of at most [MAX_HELLO] bytes is rejected in pair mode and
         * resumes in resume mode; everything else closes.
         */
        fun firstRecord(kind: Int?, body: ByteArray?): First = when {
            kind == null || body == null -> First.CLOSE
            // A sealed record needs exactly 184 bytes and is exempt from the MAX_HELLO cap.
            kind == LanHello.KIND -> if (body.size == LanHello.BODY_BYTES) First.SEALED else First.CLOSE
            kind != KIND_HELLO -> First.CLOSE
            body.size > MAX_HELLO -> First.CLOSE
            // body[1] is the mode byte, so a one-byte HELLO closes. Bytes are signed, so values
            // above 127 match neither mode.
            body.size >= 2 && body[1].toInt() == MODE_PAIR -> First.REJECT_PAIR
            body.size >= 2 && body[1].toInt() == MODE_RESUME -> First.RESUME
            else -> First.CLOSE
        }

        /** Accepts lengths 1..257. */
        fun lengthOk(len: Int): Boolean = len in 1..257

        fun plainHello(known: Boolean, dual: Boolean): Boolean = known && !dual

        /**
         * A new wifi link yields to an older link that is neither wifi nor
         * memory, is up, and has been up for less than [BLUETOOTH_FRESH_MS].
         */
        fun wifiYields(newLabel: String, oldLabel: String, oldUp: Boolean, oldUpForMs: Long): Boolean =
            newLabel == "wifi" && oldLabel != "wifi" && oldLabel != "memory" && oldUp &&
                oldUpForMs in 0 until BLUETOOTH_FRESH_MS
    }
}
