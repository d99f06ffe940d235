package app.tether.link

import adbd.Adbd
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import app.tether.StandInTrust
import app.tether.TetherApp
import app.tether.adb.helperAdbd
import app.tether.core.Message
import app.tether.core.P256
import app.tether.helper.CallAudio
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.helper.Soc
import app.tether.helper.StableCall
import app.tether.pacedDownlink
import app.tether.telecom.CallRegistry
import app.tether.telecom.TelecomStandIn
import app.tether.telecom.TestConnectionService
import com.ralvotec.relio.CallAudioVerdicts
import com.ralvotec.relio.CallBridgeCheckpoint
import com.ralvotec.relio.CallBridgeDatabase
import com.ralvotec.relio.CallGrace
import com.ralvotec.relio.CallLinkHold
import com.ralvotec.relio.CallSoundReport
import com.ralvotec.relio.DiagBundlesDatabase
import com.ralvotec.relio.DiagPeerCall
import com.ralvotec.relio.RelioCallFeedback
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioCallVerdicts
import com.ralvotec.relio.RelioDb
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioDiagExtension
import com.ralvotec.relio.RelioTerms
import com.ralvotec.relio.callsound.CallSoundMethods
import com.ralvotec.relio.callsound.MethodEvidence
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import stubs.ReportCollector

/** The phone's injection track (a host stand-in): routed to Telephony Tx, it takes the frames written and never plays them. */
@Implements(AudioTrack::class)
class StuckTrack : ShadowAudioTrack() {
    @Implementation
    override fun getPlaybackHeadPosition(): Int = 0

    @Implementation
    override fun getRoutedDevice(): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_TELEPHONY).build()
}

/**
 * Hub.AudioSession: a test-line call's sound between the shell helper (launched over the adbd
 * stand-in, capturing a tone) and a central linked over the in-memory transport.
 */
@RunWith(RobolectricTestRunner::class)
class CallAudioBridgeTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val telecom = TelecomStandIn(bound = false)
    private lateinit var adbd: Adbd

    @Before
    fun helperReachable() {
        adbd = helperAdbd(app)
        pacedDownlink(8000)
        assertNull(app.hub.helper.ensureRunning())
    }

    @After
    fun end() {
        telecom.close()
        // The call's audio ends with the call, before this process ends.
        assertTrue(telecom.until { !app.hub.audio.running })
        app.hub.helper.quit()
        adbd.close()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun loopbackCallBridgesTheSoundBothWays() {
        RelioTerms.accept(app, "test")
        val built = RelioCallReports.lastBuilt
        pacedDownlink(8000, emptyAt = 100)
        telecom.bind()
        var bridged = false
        val report = debug("loopback_call") {
            bridged = bridged || app.hub.audio.running && app.hub.audio.target?.transport?.label == "memory"
        }
        assertTrue(report, bridged)
        assertTrue(report, report.contains("audio.start {\"codec\":\"opus\",\"rate\":16000"))
        assertTrue(report, report.contains("states=[ringing, active, ended]"))
        val (down, up) = Regex("downFrames=(\\d+) upFrames=(\\d+)").find(report)!!.destructured
        assertTrue(report, down.toInt() >= 250 && up.toInt() > 0)
        assertTrue(report, report.contains("audio.stop"))
        // The frames the central sent back reached the helper's uplink.
        assertTrue(report, telecom.until { app.hub.helper.lastStats?.optLong("uplinkFrames", 0L)!! > 0 })
        assertFalse(app.hub.audio.running)
        assertTrue(telecom.until { app.hub.audio.recentMeters(1).isNotEmpty() })
        // The helper's figures under the names the reports read: the log, the summary, the call-sound report, the feedback.
        assertTrue(LinkLog.tail(), Regex("downlink: \\d+ frames read by the helper, exact zeros").containsMatchIn(LinkLog.tail()))
        val summary = app.hub.audio.recentMeters(1).single().summary
        assertTrue(summary, summary.matches(Regex("down \\d+ frames, exact zeros .*")))
        assertTrue(telecom.until { RelioCallReports.lastBuilt !== built })
        val sound = JSONObject(RelioCallReports.lastBuilt!!.third)
        val meters = sound.getJSONObject("meters")
        for (k in listOf("downFrames", "downZeroPercent", "upZeroPercent", "upWrittenMs")) assertTrue(sound.toString(), meters.has(k))
        // The capture that came up empty was opened again.
        assertEquals(1, meters.getInt("downReopens"))
        assertEquals("app", sound.getJSONObject("paths").getString("stop"))
        assertTrue(RelioCallFeedback.store(app).contexts().any { it.measured.optInt("injectPlayed") == 1 })
    }

    @Test
    fun aDroppedLinkHoldsTheCallAndANewLinkTakesItBack() {
        CallGrace.set(app.prefs, 5)
        val key = P256.generate()
        val first = bridged(TestCentral(app, key).link())
        first.close()
        assertTrue(telecom.until { app.hub.audio.waitingFor == "Test iPhone" })
        assertEquals(1, CallRegistry.active().size)
        val again = synced(TestCentral(app, key).link())
        again.await("audio.start")
        assertNull(app.hub.audio.waitingFor)
        assertSame(again.pipe, app.hub.audio.target?.transport)
        assertEquals(CallLinkHold.Outcome.RELINKED, app.hub.audio.recentHolds(1).single().outcome)
        again.close()
    }

    @Test
    fun aHoldPastItsGraceEndsTheCall() {
        CallGrace.set(app.prefs, 5)
        bridged(TestCentral(app).link()).close()
        assertTrue(telecom.until { app.hub.audio.waitingFor != null })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(telecom.until { TestConnectionService.current == null && !app.hub.audio.running })
        val hold = app.hub.audio.recentHolds(1).single()
        assertEquals(CallLinkHold.Outcome.EXPIRED, hold.outcome)
        assertEquals(1, hold.callsEnded)
    }

    @Test
    fun theMicSettingGoesToTheHelperMidCall() {
        val c = bridged(TestCentral(app).link())
        for (s in listOf(MicPath.Setting.MUTE, MicPath.Setting.OPEN)) {
            app.hub.audio.setMic(s)
            assertTrue(s.wire, telecom.until {
                app.hub.helper.lastInfo?.optJSONObject("mic")?.optString("setting") == s.wire })
        }
        c.close()
    }

    @Test
    fun aMutedCallChecksItsUplinkUnlessTheLineRemembersItOk() {
        val c = bridged(TestCentral(app).link())
        // The automatic setting mutes the phone mic, and nothing is remembered on this line: the mute's uplink check runs.
        assertTrue(telecom.until { app.hub.helper.lastUplink != null })
        assertEquals("checking", app.hub.helper.lastUplink!!.getString("state"))
        val verdicts = RelioCallVerdicts.get(app)
        val line = app.hub.audio.verdictNet().key
        verdicts.rememberMute(line, LocalMutes.Memory.OK, CallAudioVerdicts.IN_CALL, "")
        // Started again with the OK remembered: no check, the report gives the remembered verdict, and the call keeps it.
        app.hub.audio.setMic(MicPath.Setting.AUTO)
        assertTrue(telecom.until { app.hub.helper.lastUplink?.optString("unchecked") == "remembered" })
        assertEquals("ok", app.hub.helper.lastUplink!!.getString("state"))
        app.hub.audio.micLearned()
        assertEquals(LocalMutes.Memory.OK, verdicts.muteMemory(line))
        c.close()
    }

    @Test
    fun aLineKeepsWhatItsCallsTaughtAndASecondCallLogsItsOwnUplinkVerdict() {
        val since = System.currentTimeMillis()
        telecom.bind()
        debug("loopback_call")
        // The first call on the line: its method played and the mute's check passed; both are the method's evidence.
        val verdicts = RelioCallVerdicts.get(app)
        assertTrue(telecom.until { verdicts.muteMemory(app.hub.audio.verdictNet().key) == LocalMutes.Memory.OK })
        val method = app.hub.helper.lastInfo!!.getString("inject")
        fun outcomes() = CallSoundMethods.store(app).all().filter { it.route == method && it.at >= since }.map { it.outcome }
        assertTrue(telecom.until { outcomes().containsAll(listOf(MethodEvidence.Outcome.PLAYED_CALL, MethodEvidence.Outcome.CHECK_OK)) })
        // The second takes the remembered OK and says so (after its link came up), as the first said its check.
        debug("loopback_call")
        assertTrue(LinkLog.tail(), LinkLog.tail().substringAfterLast("link up").contains("the uplink is not checked in this call: the mute's check on this line: ok"))
    }

    @Test
    @Config(shadows = [StuckTrack::class])
    fun aMethodThatNeverPlayedInACallIsTriedLater() {
        // Telecom holds the test line's call in the call mode; the phone has a Telephony Tx output, and the injection's
        // track takes frames and never plays them.
        val am = app.getSystemService(AudioManager::class.java)!!
        am.mode = AudioManager.MODE_IN_CALL
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_TELEPHONY).build(), false)
        telecom.bind()
        debug("loopback_call")
        val line = app.hub.audio.verdictNet().key
        assertTrue(telecom.until { RelioCallVerdicts.get(app).injectLater(line).isNotEmpty() })
        val method = RelioCallVerdicts.get(app).injectLater(line).single()
        assertTrue(CallSoundMethods.store(app).all().any { it.route == method && it.outcome == MethodEvidence.Outcome.NEVER_PLAYED })
        assertTrue(LinkLog.tail(), LinkLog.tail().contains("call audio: $method never played in this call on ${line.label} (route evidence)"))
        // The next call's helper tries it behind the phone's other methods: another one opens, with no attempt before it.
        debug("loopback_call")
        val next = app.hub.helper.lastInfo!!
        assertNotEquals(next.toString(), method, next.getString("inject"))
        assertFalse(next.toString(), next.getString("injectWhy").contains(method))
    }

    @Test
    @Config(shadows = [StuckTrack::class])
    fun aCompanionsRequestForACallWhoseHelperReportedAPathEventGetsThePathEventWindow() {
        RelioTerms.accept(app, "test")
        RelioCallReports.disclosed(app)
        RelioDiagBundles.disclosed(app)
        ReportCollector().use { collector -> StandInTrust(collector).use {
            // In the call mode, the injection never plays: the helper reports the uplink stuck. Telecom ends the mode with the call.
            val am = app.getSystemService(AudioManager::class.java)!!
            am.mode = AudioManager.MODE_IN_CALL
            telecom.bind()
            debug("loopback_call")
            am.mode = AudioManager.MODE_NORMAL
            // The call is kept with the wall times of the path events its helper reported.
            val db = RelioDiagBundles.db(app)
            var kept: JSONObject? = null
            assertTrue(telecom.until { kept = DiagPeerCall.parse(db.meta(DiagBundlesDatabase.RECENT_CALLS)).firstOrNull(); kept != null })
            assertTrue(kept.toString(), kept!!.has("pathTimes"))
            TestCentral(app, dry = false).link().use { c ->
                c.send("sync", JSONObject().put("caps", c.next("status")!!.b.getJSONArray("caps")))
                val asked = CallSoundReport.newId()
                assertTrue(c.request(RelioDiagExtension.REQUEST, JSONObject().put("case", asked).put("trigger", "manual")
                    .put("call", kept!!.getString("case")))!!.b.getBoolean("ok"))
                assertTrue(telecom.until(DiagPeerCall.CALL_MARGIN_MS / 1000 + 30) {
                    RelioDiagBundles.drain(app) { false }
                    collector.bundles.any { it.optString("case") == asked }
                })
                val windows = collector.bundles.first { it.optString("case") == asked }.getJSONObject("text").getJSONArray("logcat")
                assertTrue(windows.toString(), (0 until windows.length()).any { windows.getJSONObject(it).getString("reason") == "path-event" })
            }
        } }
    }

    @Test
    fun aMutedCallOnAMediatekPhoneRunsNoCheckAndSaysWhy() {
        val soc = Soc.live
        taken(Soc.MEDIATEK)
        try {
            app.hub.audio.setMic(MicPath.Setting.MUTE, false)
            val c = bridged(TestCentral(app).link())
            assertTrue(telecom.until { app.hub.helper.lastUplink != null })
            val u = app.hub.helper.lastUplink!!
            assertEquals(listOf(true, "skipped", StableCall.MEDIATEK_UNCHECKED_WHY),
                listOf(u.getBoolean("micMuted"), u.getString("unchecked"), u.getString("note")))
            c.close()
        } finally {
            taken(soc)
        }
    }

    /** The phone taken as one with [soc], as Soc.live reads it once a process; the audio family stays as read. */
    private fun taken(soc: Soc) {
        CallAudio.silence
        val live = Soc::class.java.getDeclaredField("live\$delegate").apply { isAccessible = true }.get(null)
        live.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(live, soc)
    }

    @Test
    fun theSelfTestJudgesEachRedirectModeOfTheCall() {
        val c = bridged(TestCentral(app).link())
        // Telecom holds the test line's call in the call mode.
        val am = app.getSystemService(AudioManager::class.java)!!
        am.mode = AudioManager.MODE_IN_CALL
        c.send("selftest")
        var r: Message? = null
        assertTrue(telecom.until(60) { r = c.inbox.firstOrNull { it.t == "selftest.result" }; r != null })
        val b = r!!.b
        val methods = b.getJSONArray("methods")
        assertEquals(listOf("call_redirect", "call_screening"), (0 until methods.length()).map { methods.getJSONObject(it).getString("name") })
        // The uplink capture hears the room (the capture source's tone), not the injected tone, in either mode.
        assertEquals("no-effect", b.getJSONObject("redirect").getString("call_redirect"))
        assertEquals("in_call", b.getString("callMode"))
        assertEquals(AudioManager.MODE_IN_CALL, am.mode)
        assertEquals(b.toString(), app.hub.lastSelftest.toString())
        c.close()
    }

    @Test
    fun aCheckpointedBridgeIsTakenUpWhenItsCentralLinks() {
        val key = P256.generate()
        // The phone has been up a while; the call was up before this process started and the one before it wrote the checkpoint.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        TestConnectionService.ringIn(app, "5550123")
        telecom.step()
        TestConnectionService.current!!.onAnswer()
        CallBridgeDatabase(RelioDb.get(app)).write(CallBridgeCheckpoint(P256.encode(key.public).joinToString("") { "%02x".format(it) },
            "Test iPhone", "opus", 16000, 30, System.currentTimeMillis(),
            listOf(CallBridgeCheckpoint.Call("0badcafe", "5550123", System.currentTimeMillis() - 1000))))
        val c = synced(TestCentral(app, key).link())
        telecom.bind()
        assertTrue(telecom.until { app.hub.audio.restoring })
        // No call keeps its old id: the restore waits for one, then takes the call that was up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        val start = c.await("audio.start")
        assertEquals("opus", start.b.getString("codec"))
        assertTrue(telecom.until { !app.hub.audio.restoring && app.hub.audio.running })
        c.close()
    }

    /** Links [c]'s codecs, rings the test line and answers from [c]; the bridge is up. */
    private fun bridged(c: TestCentral): TestCentral {
        telecom.bind()
        synced(c)
        TestConnectionService.ringIn(app, "5550123")
        val ring = c.await("call.state") { it.b.optString("state") == "ringing" }
        c.send("call.answer", JSONObject().put("cid", ring.b.getString("cid")))
        val start = c.await("audio.start")
        assertEquals("opus", start.b.getString("codec"))
        assertEquals(16000, start.b.getInt("rate"))
        assertTrue(telecom.until { c.audio.size > 3 })
        return c
    }

    private fun synced(c: TestCentral): TestCentral = c.apply {
        send("sync", JSONObject().put("sms", Long.MAX_VALUE / 2).put("calls", Long.MAX_VALUE / 2)
            .put("contacts", app.contacts.version()).put("codecs", JSONArray().put("opus").put("pcmu")))
    }

    /** The first message of type [t] that [pick] takes, stepping Telecom while it waits; it leaves the inbox. */
    private fun TestCentral.await(t: String, pick: (Message) -> Boolean = { true }): Message {
        var got: Message? = null
        assertTrue("no $t: ${LinkLog.tail(60)}", telecom.until { got = inbox.firstOrNull { it.t == t && pick(it) }; got != null })
        inbox.remove(got)
        return got!!
    }

    /** DebugReceiver's [cmd] as `am broadcast` sends it; its answer, stepping Telecom and [each] while it runs. */
    private fun debug(cmd: String, each: () -> Unit = {}): String {
        var result: String? = null
        app.sendOrderedBroadcast(Intent().setClassName(app, DebugReceiver::class.java.name).putExtra("cmd", cmd), null,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { result = resultData }
            }, null, Activity.RESULT_OK, null, null)
        assertTrue(cmd, telecom.until(60) { each(); result != null })
        return result!!
    }
}
