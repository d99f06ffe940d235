package com.ralvotec.relio.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OutboxMergeTest {

    @Test
    fun openSendsJoinTheThreadAsTheirProviderRowsOrAsLocalBubbles() {
        val now = 10_000_000L
        val to = "+15550001"
        val filed = Msg(40, 9, to, "hi", now - 1000, Msg.BOX_SENT, true, null)
        val earlier = Msg(41, 9, to, "hi", now - 200_000, Msg.BOX_SENT, true, null)
        val pending = listOf(
            // No provider row yet: the closest matching sent text in time is taken.
            Pending(1, to, "hi", null, now - 1500, "sending", null, guessed = false, refused = false, own = false),
            // Refused by Android: never matched, shown on its own.
            Pending(2, to, "hi", 1, now - 2000, "failed", null, guessed = false, refused = true, own = false),
            // Still "sending" after ten minutes.
            Pending(3, to, "late", null, now - 700_000, "sending", null, guessed = false, refused = false, own = true),
        )
        val merged = OutboxMerge.apply(listOf(earlier, filed), pending, 9, now)

        assertEquals(mapOf(1L to 40L), merged.links)
        assertEquals(listOf(41L, 40L, OutboxMerge.bubbleId(2), OutboxMerge.bubbleId(3)), merged.messages.map { it.id })
        assertNull(merged.messages[1].sending)
        val (_, _, refused, late) = merged.messages
        assertEquals(Msg.BOX_FAILED, refused.box)
        assertEquals(2L, refused.outbox)
        assertEquals(1, refused.sub)
        assertEquals("failed", late.sending)
        assertEquals(Msg.BOX_FAILED, late.box)
    }
}
