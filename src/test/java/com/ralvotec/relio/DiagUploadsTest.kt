package com.ralvotec.relio

import android.os.SystemClock
import app.tether.StandInTrust
import app.tether.TetherApp
import app.tether.adb.helperAdbd
import app.tether.audio.HelperBridge
import app.tether.link.TestCentral
import app.tether.until
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ReportCollector

/** The diagnostic bundles and the call-sound reports, sent to the collector stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiagUploadsTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private lateinit var collector: ReportCollector
    private lateinit var trust: StandInTrust

    @Before
    fun start() {
        collector = ReportCollector()
        trust = StandInTrust(collector)
        RelioTerms.accept(app, "test")
    }

    @After
    fun stop() {
        trust.close()
        collector.close()
    }

    /** The privacy notice was shown (PrivacyPage): this new installation's uploads may go. */
    private fun disclose() {
        RelioCallReports.disclosed(app)
        RelioDiagBundles.disclosed(app)
        until { "held" !in RelioCallReports.summary(app) }
    }

    /** Sends [prepared] as SendReportPage does and runs DiagBundleJob's passes until the collector took it. */
    private fun deliver(prepared: RelioDiagBundles.Prepared): JSONObject {
        assertEquals(DiagQueue.Added.QUEUED, RelioDiagBundles.send(app, prepared))
        until {
            RelioDiagBundles.drain(app) { false }
            collector.bundles.any { it.optString("case") == prepared.case }
        }
        return collector.bundles.first { it.optString("case") == prepared.case }
    }

    private fun lines(bundle: JSONObject) = bundle.optJSONObject("text")?.optJSONArray("relioLog")?.length() ?: 0

    @Test
    fun aManualBundleIsDeliveredAndOneTooLargeIsShrunkUntilTaken() {
        disclose()
        val first = RelioDiagBundles.prepareManual(app)!!
        deliver(first)
        assertEquals(ReportState.Stage.SENT, RelioDiagBundles.reports(app)!!.first { it.case == first.case }.state.stage)

        collector.maxTextLines = 0
        RelioLogRing.add("Relio", "a line the collector refuses")
        val second = RelioDiagBundles.prepareManual(app)!!
        assertTrue(lines(second.json) > 0)
        assertEquals(0, lines(deliver(second)))
    }

    @Test
    fun anAutomaticCaseIsHeldByItsCap() {
        fun pairings() = RelioDiagBundles.db(app).pending().count { it.trigger == "pairing" }
        // PairWatch files each failed pairing; the second within DiagCaps.PER_TRIGGER_MS is capped.
        RelioDiagBundles.pairingFailed(app, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        RelioDiagBundles.pairingFailed(app, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // RelioDiagBundles' work runs in order: once the notice is marked seen, both were filed or not.
        RelioDiagBundles.disclosed(app)
        until { DiagNotice.posted(RelioDiagBundles.db(app)) }
        assertEquals(1, pairings())
    }

    @Test
    fun aCallWhoseHelperReportedAPathEventSendsAnAutomaticBundleAndACompanionNamingItGetsItsFigures() {
        disclose()
        val case = CallSoundReport.newId()
        // What the Hub hands on after a bridged call: the helper's path events and figures, the link's.
        RelioDiagBundles.callEnded(app, case, System.currentTimeMillis() - 60_000, mapOf("down-stuck" to 1),
            JSONObject(), JSONObject(), false, JSONObject())
        until(30) {
            RelioDiagBundles.drain(app) { false }
            collector.bundles.any { it.optString("case") == case }
        }
        assertEquals("path-event", collector.bundles.first { it.optString("case") == case }.getString("trigger"))
        // The companion asks for its half of its own case, naming that call.
        TestCentral(app, dry = false).link().use { c ->
            c.send("sync", JSONObject().put("caps", c.next("status")!!.b.getJSONArray("caps")))
            assertNotNull(c.next("sync.ids"))
            val asked = CallSoundReport.newId()
            val answer = c.request(RelioDiagExtension.REQUEST, JSONObject().put("case", asked).put("trigger", "manual").put("call", case))!!.b
            assertTrue(answer.toString(), answer.getBoolean("ok"))
            until(30) {
                RelioDiagBundles.drain(app) { false }
                collector.bundles.any { it.optString("case") == asked }
            }
            val call = collector.bundles.first { it.optString("case") == asked }.getJSONObject("call")
            assertEquals(1, call.getJSONObject("pathEvents").getInt("down-stuck"))
        }
    }

    @Test
    fun theHelpersCaptureGoesInTheOwnersBundleAndInTheCompanionsHalfOfItsCall() {
        disclose()
        val adbd = helperAdbd(app)
        // Earlier tests' helpers, a failed launch's trace among them, wrote to the same log: this one starts it anew.
        File(HelperBridge.LOG).delete()
        try {
            assertNull(app.hub.helper.ensureRunning())
            // The owner's bundle, as the Send report page prepares it: its call part holds the capture's quality.
            val manual = RelioDiagBundles.prepareManual(app)!!
            assertTrue(manual.json.has("quality"))
            val sent = deliver(manual)
            val text = sent.getJSONObject("text")
            // The helper's log restamped against the bundle's time zero; the logcat window asked: the manual span.
            val log = text.getJSONArray("helperLog")
            assertTrue(text.toString(), log.length() > 0 && (0 until log.length()).all { log.getString(it).matches(Regex("[+-]\\d+\\.\\d{3} .*")) })
            assertEquals("manual", text.getJSONArray("logcat").getJSONObject(0).getString("reason"))
            assertTrue(sent.getJSONObject("power").has("thermal"))
            assertEquals("up", sent.getJSONObject("relio").getJSONObject("helper").getString("state"))
            // A companion asks for its half of a bridged call, its report 20 minutes back: the capture's windows are
            // the manual span before that and the call's own, taken once the call's margin has passed.
            val case = CallSoundReport.newId()
            RelioDiagBundles.callEnded(app, case, System.currentTimeMillis() - 60_000, emptyMap(), JSONObject(), JSONObject(), false, JSONObject())
            until { RelioDiagBundles.db(app).meta(DiagBundlesDatabase.RECENT_CALLS).orEmpty().contains(case) }
            val asked = CallSoundReport.newId()
            assertTrue(RelioDiagBundles.peerRequest(app, asked, "manual", DiagPeerCall.Named.of(JSONObject().put("call", case).put("zeroAgoMs", 1_200_000)))
                .getBoolean("ok"))
            until(DiagPeerCall.CALL_MARGIN_MS / 1000 + 30) {
                RelioDiagBundles.drain(app) { false }
                collector.bundles.any { it.optString("case") == asked }
            }
            val half = collector.bundles.first { it.optString("case") == asked }
            val windows = half.getJSONObject("text").getJSONArray("logcat")
            assertEquals(listOf("manual", "stop"), (0 until windows.length()).map { windows.getJSONObject(it).getString("reason") })
        } finally {
            app.hub.helper.quit()
            adbd.close()
        }
    }

    @Test
    fun aCallReportWaitsForTheGateThenReachesTheCollector() {
        val before = RelioCallReports.lastBuilt
        RelioCallReports.afterCall(app, CallSoundReport.Call("ims", "LTE", 95_000, null, null, null, null, null, emptyList(), emptyMap()))
        until { RelioCallReports.lastBuilt !== before && "1 waiting" in RelioCallReports.summary(app) }
        // The owner's answer window (CallReportQueue.HOLD_MS) is over.
        RelioDb.get(app).execSQL("UPDATE ${CallReportsDatabase.TABLE} SET next_try = 0")
        // CallReportJob's pass: a new installation's reports wait for the gate.
        assertEquals(0, RelioCallReports.drain(app) { false }!!.sent)
        disclose()
        assertEquals(1, RelioCallReports.drain(app) { false }!!.sent)
        assertEquals(listOf(RelioCallReports.lastBuilt!!.second), collector.reports.map { it.getString("id") })
    }
}
