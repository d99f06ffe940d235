/*
 * Supplies MMS messages, their addresses and their parts as closeable row sets, any of which may
 * be null.
 */
package com.ralvotec.relio

interface MmsSource {
    fun messages(before: Long?, limit: Int): MmsRows?

    fun addresses(mms: Long): MmsRows?

    fun parts(mms: Long): MmsRows?

    fun partBytes(mms: Long, part: Long, max: Int): ByteArray?

    fun summary(): MmsRows?

    fun markRead(ids: List<Long>): Int
    fun unread(ids: List<Long>): Int
}
