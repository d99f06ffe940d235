package com.ralvotec.relio

import android.database.sqlite.SQLiteDatabase
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the call-audio bridge rests on: the link-loss hold, the restart, the watchdogs, the verdicts and the grace. */
@RunWith(RobolectricTestRunner::class)
class CallBridgeRulesTest {

    private fun lost(now: Long, live: Set<String> = setOf("a", "e"), targetUp: Boolean = false, ownerUp: Boolean = false,
                     localAt: Long = 0) = CallLinkHold.Input(
        now = now, wall = 1_000 + now, running = true, targetUp = targetUp, ownerUp = ownerUp, wantsAudio = true,
        paused = false, blocked = false, graceSeconds = 30, client = "iPhone", live = live, emergency = setOf("e"),
        localAt = localAt)

    @Test
    fun aDroppedLinkHoldsTheCallForTheGraceThenEndsAllButTheEmergencyCall() {
        val hold = CallLinkHold()
        assertEquals(CallLinkHold.Step.NONE, hold.step(lost(0, targetUp = true)).step)
        val began = hold.step(lost(1_000))
        assertTrue(began.began)
        assertEquals("iPhone", hold.waitingFor)
        // The bridge is kept, not stopped, although no central wants the audio now.
        assertEquals(AudioControlPlan.Action.KEEP_BRIDGE,
            AudioControlPlan.choose(began.step, began.keepsBridge, false, true, false, false))
        assertEquals(CallLinkHold.Step.HOLD, hold.step(lost(30_999)).step)
        val expired = hold.step(lost(31_000))
        assertEquals(CallLinkHold.Step.EXPIRE, expired.step)
        assertEquals(setOf("a"), expired.toEnd)
        assertEquals(CallLinkHold.Outcome.EXPIRED, expired.episode!!.outcome)
        assertEquals(30_000L, expired.episode!!.durationMs)
        assertEquals(1, expired.episode!!.callsEnded)
        assertEquals(CallLinkHold.Step.ENDING, hold.step(lost(32_000)).step)
        assertEquals(CallLinkHold.Step.KEEP, hold.step(lost(33_000, live = setOf("e"))).step)
    }

    @Test
    fun aHoldEndsWhenTheCentralComesBackOrThePhoneTakesTheCall() {
        val hold = CallLinkHold()
        hold.step(lost(0))
        val back = hold.step(lost(5_000, ownerUp = true))
        assertEquals(CallLinkHold.Outcome.RELINKED, back.episode!!.outcome)
        assertNull(hold.waitingFor)
        // The central's new link takes the running bridge over.
        assertEquals(AudioControlPlan.Action.RETARGET,
            AudioControlPlan.choose(back.step, back.keepsBridge, true, true, true, false))
        assertTrue(hold.step(lost(6_000)).began)
        val here = hold.step(lost(7_000, localAt = 6_500))
        assertEquals(CallLinkHold.Step.TAKE_HERE, here.step)
        assertEquals(CallLinkHold.Outcome.TAKEN_HERE, here.episode!!.outcome)
        assertEquals(AudioControlPlan.Action.TAKE_HERE, AudioControlPlan.choose(here.step, here.keepsBridge, true, true, true, true))

        assertEquals(AudioControlPlan.Action.START, AudioControlPlan.choose(CallLinkHold.Step.NONE, false, true, false, true, false))
        assertEquals(AudioControlPlan.Action.STOP, AudioControlPlan.choose(CallLinkHold.Step.NONE, false, false, true, false, false))
        // A lost helper mutes once; the mute comes off only after a newer report with a settled mic.
        assertEquals(true, AudioControlPlan.helperLossMute(true, false, false, 0, 10))
        assertNull(AudioControlPlan.helperLossMute(true, false, true, 0, 10))
        assertNull(AudioControlPlan.helperLossMute(true, true, true, 5, 10))
        assertNull(AudioControlPlan.helperLossMute(true, true, true, 20, 10, AudioControlPlan.micSettled(null)))
        assertEquals(false, AudioControlPlan.helperLossMute(true, true, true, 20, 10,
            AudioControlPlan.micSettled(JSONObject().put("path", "muted"))))
    }

    @Test
    fun aRestartAdoptsTheCheckpointedBridgeWithinWhatIsLeftOfTheGrace() {
        val cp = CallBridgeCheckpoint("ab", "iPhone", "opus", 16_000, 30, savedAt = 100_000,
            calls = listOf(CallBridgeCheckpoint.Call("c1", "+15550100", 90_000)), linkLostAt = 95_000)
        val read = CallBridgeCheckpoint.parse(cp.json())!!
        assertEquals(cp, read)
        assertNull(CallBridgeCheckpoint.parse(cp.copy(calls = emptyList()).json()))
        assertNull(CallBridgeCheckpoint.parse("{"))
        assertTrue(CallBridgeCheckpoint.stale(read, 100_001))

        // 15 s of the outage went by before the restore began.
        val r = CallBridgeRestore(read, since = 0, wallNow = 110_000)
        assertEquals(15, r.graceLeft(0))
        fun input(now: Long, live: Set<String> = setOf("c1"), ready: Boolean = true, running: Boolean = false,
                  created: Map<String, Long> = emptyMap()) = CallBridgeRestore.Input(now, running, ready, live, created)
        assertEquals(CallBridgeRestore.Step.WAIT, r.step(input(1_000, ready = false)).step)
        assertEquals(CallBridgeRestore.Decision(CallBridgeRestore.Step.ADOPT, setOf("c1")), r.step(input(2_000)))
        assertEquals(CallBridgeRestore.Step.DONE, r.step(input(3_000, running = true)).step)

        val late = CallBridgeRestore(read, since = 0, wallNow = 110_000)
        assertEquals(CallBridgeRestore.Step.EXPIRE, late.step(input(15_000, ready = false)).step)
        assertEquals(CallBridgeRestore.Step.ENDING, late.step(input(16_000, running = true)).step)
        assertEquals(CallBridgeRestore.Step.DROP, late.step(input(17_000, live = emptySet())).step)

        // A call under a new id is taken once the wait is over, unless it began after the checkpoint.
        val renamed = CallBridgeRestore(read, since = 0)
        val older = mapOf("x" to 80_000L)
        assertEquals(CallBridgeRestore.Step.WAIT, renamed.step(input(1_000, setOf("x"), created = older)).step)
        assertEquals(CallBridgeRestore.Decision(CallBridgeRestore.Step.ADOPT, setOf("x")),
            renamed.step(input(20_000, setOf("x"), created = older)))
        assertEquals(CallBridgeRestore.Step.DROP,
            CallBridgeRestore(read, since = 0).step(input(20_000, setOf("y"), created = mapOf("y" to 120_000L))).step)
    }

    @Test
    fun theWatchdogsKickTheHelperReopenTheDownlinkAndCloseADeafLink() {
        val base = 100_000L
        fun input(now: Long, connected: Boolean = true, gen: Int = 1, lastDownAt: Long = base + 2_000,
                  targetUp: Boolean = false, lastUpAt: Long = base + 1_000, lastRxAt: Long = base + 1_000) =
            CallMediaWatch.Input(now = now, running = true, holding = false, callActive = true, activeSince = base + 1_000,
                helperConnected = connected, helperGen = gen, startedGen = 1, pathsOpen = true, pathsOpenAt = base + 1_000,
                lastDownAt = lastDownAt, targetUp = targetUp, audioStartAt = base + 1_000, lastUpAt = lastUpAt,
                lastRxAt = lastRxAt, writeStalledMs = 0)
        fun actions(w: CallMediaWatch, i: CallMediaWatch.Input) = w.step(i).map { it.action }
        val w = CallMediaWatch()
        assertEquals(listOf(CallMediaWatch.Action.KICK_HELPER), actions(w, input(base, connected = false)))
        assertEquals(emptyList<CallMediaWatch.Action>(), actions(w, input(base + 500, connected = false)))
        assertEquals(listOf(CallMediaWatch.Action.RESTART_HELPER), actions(w, input(base + 600, gen = 2)))

        // No downlink since base+2 s: reopened after 1 s, 3 s later, then every 10 s.
        val down = CallMediaWatch()
        val reopens = (2_500L..17_000L step 500).filter { actions(down, input(base + it)).isNotEmpty() }
        assertEquals(listOf(3_000L, 6_000L, 16_000L), reopens)

        // No uplink: the central is asked to restart its audio; without a byte back, its link is closed.
        val up = CallMediaWatch()
        fun deaf(now: Long) = actions(up, input(base + now, lastDownAt = base + now, targetUp = true))
        assertEquals(listOf(CallMediaWatch.Action.RESYNC_UP), deaf(4_000))
        assertEquals(listOf(CallMediaWatch.Action.RESYNC_UP), deaf(7_000))
        assertEquals(listOf(CallMediaWatch.Action.CLOSE_LINK), deaf(8_000))

        // The central's own resync: its stream has no frame although frames went out.
        val r = CallMediaWatch()
        val now = base + 20_000
        assertEquals(listOf(CallMediaWatch.Action.CLOSE_LINK), r.clientResync(input(now, lastDownAt = now), 1,
            stream = true, ms = 6_000, writtenAt = now - 500).map { it.action })
        assertEquals(emptyList<CallMediaWatch.Event>(), r.clientResync(input(now, lastDownAt = now), 2, ms = 3_000))
        assertEquals(listOf(CallMediaWatch.Action.RESEND_START),
            r.clientResync(input(now, lastDownAt = now), 3, stream = false).map { it.action })
    }

    @Test
    fun redirectVerdictsNeedASecondCallUnlessTheSelfTestSaysSo() {
        var now = 1_000L
        val v = CallAudioVerdicts(MemoryVerdictStore()) { now }
        val key = VerdictKey("m", "fp", "ims", "1")
        val mode = MicPath.Redirect.CALL_REDIRECT
        val broke = MicPath.Verdict.BREAKS_UPLINK
        assertEquals(CallAudioVerdicts.Change.SUSPECT, v.rememberRedirect(key, mode, broke, CallAudioVerdicts.IN_CALL, "LTE", callStartedAt = 500))
        assertTrue(v.redirectMemory(key).isEmpty())
        assertEquals(CallAudioVerdicts.Change.SAME, v.rememberRedirect(key, mode, broke, CallAudioVerdicts.IN_CALL, "LTE", callStartedAt = 500))
        now = 9_000
        assertEquals(CallAudioVerdicts.Change.STORED, v.rememberRedirect(key, mode, broke, CallAudioVerdicts.IN_CALL, "LTE", callStartedAt = 5_000))
        assertEquals(mapOf(mode to broke), v.redirectMemory(key))
        assertNull(v.suspect(key, mode))
        assertEquals(CallAudioVerdicts.Change.WEAK, v.rememberRedirect(key, MicPath.Redirect.CALL_SCREENING,
            MicPath.Verdict.NO_EFFECT, CallAudioVerdicts.IN_CALL, "LTE", CallAudioVerdicts.EVIDENCE_HEURISTIC))

        assertEquals(CallAudioVerdicts.Change.STORED, v.rememberRedirect(key, mode, MicPath.Verdict.OK, CallAudioVerdicts.SELF_TEST, "LTE"))
        assertEquals(CallAudioVerdicts.Change.KEPT_OK, v.rememberRedirect(key, mode, broke, CallAudioVerdicts.IN_CALL, "LTE"))
        assertEquals(CallAudioVerdicts.Change.KEPT_SEEN, v.rememberRedirect(key, mode, MicPath.Verdict.UNVERIFIED, CallAudioVerdicts.IN_CALL, "LTE"))
        // A model-only OK serves every line of the model.
        v.rememberRedirect(VerdictKey.legacy("m", "fp"), MicPath.Redirect.COMMUNICATION_REDIRECT, MicPath.Verdict.OK, CallAudioVerdicts.SELF_TEST, "")
        assertEquals(MicPath.Verdict.OK, v.redirectMemory(VerdictKey("m", "fp", "cs", "2"))[MicPath.Redirect.COMMUNICATION_REDIRECT])

        assertTrue(v.rememberMute(key, LocalMutes.Memory.BREAKS_UPLINK, CallAudioVerdicts.IN_CALL, "LTE"))
        assertFalse(v.rememberMute(key, LocalMutes.Memory.BREAKS_UPLINK, CallAudioVerdicts.IN_CALL, "LTE"))
        assertEquals(LocalMutes.Memory.BREAKS_UPLINK, v.muteMemory(key))
        assertFalse(LocalMutes.wantMicMute(true, v.muteMemory(key)))
    }

    @Test
    fun theGraceIsTakenFromTheCentralOnlyWhileItIsTheDefault() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("grace-test", 0)
        assertEquals(CallGrace.DEFAULT_SECONDS, CallGrace.seconds(prefs))
        CallGrace.ensureStored(prefs)
        assertTrue(CallGrace.adoptFromClient(prefs, 12))
        assertEquals(12, CallGrace.seconds(prefs))
        assertFalse(CallGrace.adoptFromClient(prefs, 20))
        assertEquals(60, CallGrace.set(prefs, 90))
        assertFalse(CallGrace.adoptFromClient(prefs, 20))
        assertEquals(60, CallGrace.fromWire(JSONObject().put(CallGrace.WIRE, 120)))
        assertNull(CallGrace.fromWire(JSONObject().put(CallGrace.WIRE, 12.5)))
        assertNull(CallGrace.fromWire(JSONObject().put(CallGrace.WIRE, true)))
        assertEquals(10, CallGrace.forClient(30, false))
    }

    @Test
    fun theCallStoresKeepTheNewestRows() {
        val db = SQLiteDatabase.create(null)
        val bridge = CallBridgeDatabase(db)
        val cp = CallBridgeCheckpoint("ab", null, "pcmu", 8_000, 30, 1_000, listOf(CallBridgeCheckpoint.Call("c", "", 0)))
        bridge.write(cp)
        bridge.write(cp.copy(savedAt = 2_000))
        assertEquals(2_000L, bridge.read()!!.savedAt)
        bridge.clear()
        assertNull(bridge.read())

        val holds = CallHoldsDatabase(db)
        for (i in 1..201) holds.add(CallLinkHold.Episode(i.toLong(), 10, 30, CallLinkHold.Outcome.RELINKED, 0, null))
        assertEquals(listOf(201L, 200L), holds.recent(2).map { it.startedAt })
        assertEquals(200, holds.recent(500).size)

        val watch = CallMediaWatchDatabase(db)
        watch.add(5, CallMediaWatch.Event(CallMediaWatch.Action.REOPEN_DOWN, "why", 2))
        assertEquals(listOf(5L to CallMediaWatch.Event(CallMediaWatch.Action.REOPEN_DOWN, "why", 2)), watch.recent(10))

        val meters = CallAudioMeterDatabase(db)
        for (i in 1..21) meters.add(CallAudioMeterDatabase.Row(i.toLong(), 1_000, "call $i", JSONObject().put("n", i)))
        val kept = meters.recent(50)
        assertEquals(CallAudioMeterDatabase.KEEP, kept.size)
        assertEquals("call 21", kept.first().summary)
        assertNull(kept.first().detail)
        assertEquals(21, meters.recent(1, true).first().detail!!.getInt("n"))
    }
}
