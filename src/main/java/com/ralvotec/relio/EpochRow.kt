package com.ralvotec.relio

/** One row of the `epoch` table, as stored by [EpochRows]. */
class EpochRow(
    val central: String,
    val epoch: String,
    val rC: ByteArray,
    val rP: ByteArray,
    val created: Long,
    val expires: Long,
)
