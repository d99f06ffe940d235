package com.ralvotec.relio.phone

import com.ralvotec.relio.MmsRows
import com.ralvotec.relio.MmsSource
import com.ralvotec.relio.RelioMms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageFoldTest {

    @Test
    fun threadRowsTakeTheirNewestTextAndUnreadDates() {
        val threads = listOf(
            Conversation(1, "+15550001", listOf("+15550001"), 2000, "sent"),
            // Its recipient ids didn't resolve.
            Conversation(2, "", emptyList(), 1000, "failed"),
            // An MMS is newer than the thread's newest text.
            Conversation(3, "+15550003", listOf("+15550003"), 5000, "picture"),
        )
        val newest = mapOf(
            1L to SmsRow(10, 1, "+15550001", "", 2000, Msg.BOX_SENT, true, 1),
            2L to SmsRow(11, 2, "+15550002", "", 1000, Msg.BOX_FAILED, true, null),
            3L to SmsRow(12, 3, "+15550003", "", 4000, Msg.BOX_SENT, true, 2),
        )
        val (one, two, three) = MessageFold.merge(threads, newest, mapOf(1L to listOf(1500L)))
        assertEquals(listOf(1500L), one.unreadDates)
        assertEquals(1, one.sub)
        assertTrue(one.lastOutgoing)
        assertFalse(one.failed)
        assertEquals(listOf("+15550002"), two.recipients)
        assertEquals("+15550002", two.address)
        assertTrue(two.failed)
        assertFalse(three.lastOutgoing)
        assertEquals(2, three.sub)

        assertEquals(listOf("+15550001", "+15550003"),
            MessageFold.recipients("3 9 7", mapOf(3L to "+15550001", 7L to "+15550003")))
    }

    @Test
    fun textsFoldIntoOneConversationPerThreadNewestFirst() {
        val rows = listOf(
            SmsRow(5, 1, "+15550001", "third  line", 50, Msg.BOX_INBOX, false, null),
            SmsRow(4, 2, "+15550002", "a draft", 40, Msg.BOX_DRAFT, true, null),
            SmsRow(3, 3, "+15550003", "not sent", 30, Msg.BOX_FAILED, true, 1),
            SmsRow(2, 1, "+15550001", "reply", 20, Msg.BOX_SENT, true, null),
            SmsRow(1, 1, "+15550001", "first", 10, Msg.BOX_INBOX, false, null),
        )
        val folded = MessageFold.fromRows(rows)
        assertEquals(listOf(1L, 3L), folded.map { it.thread })
        val (one, three) = folded
        assertEquals("third line", one.snippet)
        assertEquals(50, one.date)
        assertEquals(listOf(50L, 10L), one.unreadDates)
        assertFalse(one.lastOutgoing)
        assertTrue(three.failed && three.lastOutgoing)
        assertEquals(1, three.sub)
    }

    @Test
    fun anMmsItemBecomesAMessageWithItsPartsAndMembers() {
        val source = object : MmsSource {
            override fun messages(before: Long?, limit: Int): MmsRows? = null
            override fun addresses(mms: Long): MmsRows = Rows(listOf(
                mapOf("address" to "+15550001", "type" to RelioMms.ADDR_FROM),
                mapOf("address" to "+15550009", "type" to RelioMms.ADDR_TO),
                mapOf("address" to "+15550002", "type" to RelioMms.ADDR_TO),
                mapOf("address" to "+15550003", "type" to RelioMms.ADDR_CC),
            ))
            override fun parts(mms: Long): MmsRows = Rows(listOf(
                mapOf("_id" to 50L, "ct" to "application/smil"),
                mapOf("_id" to 51L, "ct" to "text/plain", "text" to "look"),
                mapOf("_id" to 52L, "ct" to "image/jpeg", "name" to "cat.jpg"),
            ))
            override fun partBytes(mms: Long, part: Long, max: Int): ByteArray? = null
            override fun summary(): MmsRows? = null
            override fun markRead(ids: List<Long>) = 0
            override fun unread(ids: List<Long>) = 0
        }
        val row = Rows(listOf(mapOf("_id" to 7L, "thread_id" to 9L, "date" to 1_700_000_000L, "msg_box" to 1,
            "read" to 0, "m_type" to 132, "sub" to "Hi", "sub_cs" to 106, "sub_id" to 2))).also { it.next() }
        val m = MessageFold.mms(RelioMms.item(row, source, setOf(RelioMms.key("+15550009")))!!)

        assertEquals(-7L, m.id)
        assertEquals(9L, m.thread)
        assertEquals(1_700_000_000_000L, m.date)
        assertTrue(m.incoming && !m.read)
        assertEquals("+15550001", m.address)
        assertEquals("look", m.body)
        assertEquals(2, m.sub)
        val info = m.mms!!
        assertEquals(listOf(MsgPart(52, "image/jpeg", "cat.jpg")), info.parts)
        assertEquals("Hi", info.subject)
        assertTrue(info.downloaded)
        assertTrue(info.group)
        assertEquals(listOf("+15550001", "+15550002", "+15550003"), info.members)
        assertEquals("+15550001", info.from)
        assertNull(MessageFold.mms(RelioMms.item(Rows(listOf(mapOf("_id" to 8L, "msg_box" to 2))).also { it.next() },
            source, emptySet())!!).mms!!.subject)
    }

    /** Rows of a list, for the MMS reader. */
    private class Rows(private val rows: List<Map<String, Any>>) : MmsRows {
        private var at = -1
        override fun next() = ++at < rows.size
        override fun string(column: String) = rows[at][column]?.toString()
        override fun long(column: String) = (rows[at][column] as? Number)?.toLong()
        override fun close() {}
    }
}
