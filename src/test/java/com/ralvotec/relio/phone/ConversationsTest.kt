package com.ralvotec.relio.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset

class ConversationsTest {

    @Test
    fun theListCountsEachThreadsUnreadTextsAndTheBadgeLeavesMutedOnesOut() {
        val ann = Conversation(7, "+15550007", date = 5_000, snippet = "see you", unreadDates = listOf(5_000, 4_000))
        val bob = Conversation(8, "+15550008", date = 3_000, snippet = "ok", unreadDates = listOf(3_000))
        val cat = Conversation(9, "+15550009", date = 2_000, snippet = "hi")
        // Bob's thread was hidden at 2_500 and has had one reply since; Cat's is marked unread by hand.
        val marks = ThreadMarks(hidden = mapOf(bob.key to 2_500L), muted = setOf(7L), markedUnread = setOf(cat.key))
        val rows = Conversations.rows(listOf(cat, ann, bob), marks)

        assertEquals(listOf(7L, 8L, 8L, 9L), rows.map { it.c.thread })
        val (a, b, bobEarlier, c) = rows
        assertEquals(2, a.unread)
        assertTrue(a.showsUnread && a.muted)
        assertEquals(1, b.unread)
        assertFalse(b.deleted)
        // The hidden copy keeps the Deleted folder listing the thread, counting nothing.
        assertTrue(bobEarlier.deleted && bobEarlier.earlier && !bobEarlier.showsUnread)
        assertTrue(c.showsUnread && c.unread == 0)
        // Ann's two are muted: Bob's one and Cat's mark make 2.
        assertEquals(2, Conversations.badge(rows))
        assertEquals(listOf(a, b, c), Conversations.list(rows, Conversations.Filter.UNREAD, false))
        assertEquals(listOf(bobEarlier), Conversations.list(rows, Conversations.Filter.DELETED, false))
    }

    @Test
    fun aThreadShowsItsDaysAndOnlyItsNewestSentTextSaysSentWhileAFailedOneAlwaysSaysSo() {
        val day = 86_400_000L
        val msgs = listOf(
            Msg(1, 7, "+15550007", "hello", day + 1_000, Msg.BOX_INBOX, true, null),
            Msg(2, 7, "+15550007", "hi", day + 2_000, Msg.BOX_SENT, true, null),
            Msg(3, 7, "+15550007", "there?", day + 3_000, Msg.BOX_FAILED, true, null),
            Msg(4, 7, "+15550007", "back", 2 * day + 1_000, Msg.BOX_SENT, true, null, status = 0),
        )
        // A delete on the first day hides what came before it.
        val shown = ThreadLayout.visible(msgs, day + 1_500)
        val items = ThreadLayout.items(shown, ZoneOffset.UTC)

        assertEquals(listOf(
            ThreadItem.Time(day + 2_000),
            ThreadItem.Bubble(msgs[1], false, false, null),
            ThreadItem.Bubble(msgs[2], true, true, Caption.FAILED),
            ThreadItem.Time(2 * day + 1_000),
            ThreadItem.Bubble(msgs[3], true, true, Caption.DELIVERED),
        ), items)
    }
}
