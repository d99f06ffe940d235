package com.ralvotec.relio.callsound

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallOverTest {

    @Test
    fun aGoneCallIsOverAtOnceUnlessTheTestHoldsItsAudio() {
        assertTrue(CallOver().look(0L, false) { true })
        val held = CallOver()
        assertFalse(held.look(0L, true) { true })
        assertFalse(held.look(CallOver.HOLD_MS - CallOver.LOOK_MS, true) { true })
        assertTrue(held.look(CallOver.HOLD_MS, true) { true })
    }

    @Test
    fun aCallBackInBetweenStartsTheHoldAgainAndLooksAreSpaced() {
        val over = CallOver()
        var looks = 0
        assertFalse(over.look(0L, true) { looks++; true })
        // Within LOOK_MS the state is not asked again.
        assertFalse(over.look(CallOver.LOOK_MS - 1, true) { looks++; false })
        assertFalse(over.look(CallOver.LOOK_MS, true) { looks++; false })
        assertFalse(over.look(CallOver.HOLD_MS, true) { looks++; true })
        assertTrue(over.look(2 * CallOver.HOLD_MS, true) { looks++; true })
        assertEquals(4, looks)
    }
}
