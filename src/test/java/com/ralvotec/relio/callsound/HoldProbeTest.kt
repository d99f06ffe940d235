package com.ralvotec.relio.callsound

import com.ralvotec.relio.callsound.HoldProbe.Hold
import com.ralvotec.relio.callsound.HoldProbe.Kind
import com.ralvotec.relio.callsound.HoldProbe.Press
import com.ralvotec.relio.callsound.HoldProbe.Verdict
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the hold test rests on: the melody, the button's holds, the score and the resume point. */
@RunWith(RobolectricTestRunner::class)
class HoldProbeTest {

    @Test
    fun aScheduleHasItsNotesInTurnWithTheControlWindowAtItsSlot() {
        val s = HoldProbe.schedule(Random(1), notes = 3, controlIndex = 1)
        assertEquals(listOf(Kind.BURST, Kind.CONTROL, Kind.BURST, Kind.BURST), s.events.map { it.kind })
        assertEquals(1200L, s.events[0].atMs)
        // Each event starts after the one before ends, by a gap of 0.9 to 3.8 s.
        s.events.zipWithNext().forEach { (a, b) -> assertTrue(b.atMs - a.endMs in 900L..3800L) }
        assertTrue(s.events.all { it.lenMs in 700L..2600L })
        assertEquals(3, s.bursts.size)
        // A slot past the end puts the window last; the keyed burst is never first.
        assertEquals(Kind.CONTROL, HoldProbe.schedule(Random(2), 2, controlIndex = 9).events.last().kind)
        repeat(20) {
            val rnd = Random(it.toLong())
            assertTrue(HoldProbe.keyedSlot(rnd) in 1..2)
            val slot = HoldProbe.controlSlot(rnd, 3)
            assertTrue(slot.forMethod in 0..2 && slot.slot in 1..2)
        }
        assertEquals(-1, HoldProbe.controlSlot(Random(3), 0).forMethod)
        assertEquals(listOf(1, 2, 2, 3), listOf(1, 2, 3, 4).map { HoldProbe.needed(it) })
    }

    @Test
    fun holdsRunFromEachDownToTheNextUpAndAnOpenOneEndsAtTheEnd() {
        val presses = listOf(Press(false, 50), Press(true, 800), Press(true, 100), Press(true, 150),
            Press(false, 500), Press(false, 600))
        assertEquals(listOf(Hold(100, 500), Hold(800, 1000)), HoldProbe.holds(presses, 1000))
        assertEquals(emptyList<Hold>(), HoldProbe.holds(listOf(Press(true, 1000)), 1000))
    }

    @Test
    fun theScoreTellsHoldsWithTheMelodyFromHoldsAgainstIt() {
        val t0 = 10_000L
        val sched = HoldProbe.schedule(Random(7), notes = 4, controlIndex = 2).shifted(t0)
        // A listener who holds with each note, 300 ms late, and lets go in the control window.
        val with = sched.bursts.flatMap { listOf(Press(true, it.atMs + 300), Press(false, it.endMs + 300)) }
        val heard = HoldProbe.score(sched.events, HoldProbe.holds(with, sched.endMs), t0, 2000L, Random(1))
        assertEquals(Verdict.HEARD, heard.verdict)
        assertEquals(300L, heard.lagMs)
        assertEquals(4, heard.covered)
        assertFalse(heard.controlFailed)
        // Held from start to end: every note is covered but so are the gaps and the control window.
        val always = listOf(Press(true, t0), Press(false, sched.endMs))
        val held = HoldProbe.score(sched.events, HoldProbe.holds(always, sched.endMs), t0, 2000L, Random(1))
        assertEquals(Verdict.UNCLEAR, held.verdict)
        assertTrue(held.controlFailed)
        // Held only in the gaps between the notes.
        val gaps = sched.events.zipWithNext().flatMap { (a, b) -> listOf(Press(true, a.endMs + 50), Press(false, b.atMs - 50)) }
        assertEquals(Verdict.NONE, HoldProbe.score(sched.events, HoldProbe.holds(gaps, sched.endMs), t0, 0L, Random(1)).verdict)
        assertEquals(Verdict.NONE, HoldProbe.score(sched.events, emptyList(), t0, 2000L, Random(1)).verdict)
    }

    @Test
    fun aResumePointHoldsForAWeekOnTheSamePhoneWhileWorkRemains() {
        val now = 1_000_000_000L
        val point = HoldProbe.Resume(now - 1000, "fp", listOf("a", "b"))
        assertEquals(point, HoldProbe.resume(point.json(), "fp", now))
        assertNull(HoldProbe.resume(point.json(), "other", now))
        assertNull(HoldProbe.resume(point.copy(at = now - 604_800_001L).json(), "fp", now))
        assertNull(HoldProbe.resume(point.copy(at = now + 1).json(), "fp", now))
        assertNull(HoldProbe.resume(point.copy(remaining = emptyList()).json(), "fp", now))
        assertNull(HoldProbe.resume("{}", "fp", now))
        assertNull(HoldProbe.resume(null, "fp", now))
    }
}
