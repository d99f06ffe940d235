package com.ralvotec.relio.tunnel.stack

/** The largest window that fits 16 bits without window scaling. */
internal const val MAX_WINDOW = 65535

/** Sequence-number comparison modulo 2^32: a < b. */
internal fun seqLt(a: Int, b: Int) = a - b < 0

/** Sequence-number comparison modulo 2^32: a <= b. */
internal fun seqLe(a: Int, b: Int) = a - b <= 0

/** Sequence-number comparison modulo 2^32: a > b. */
internal fun seqGt(a: Int, b: Int) = a - b > 0

/** Sequence-number comparison modulo 2^32: a >= b. */
internal fun seqGe(a: Int, b: Int) = a - b >= 0
