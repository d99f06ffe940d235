package app.tether.helper

import android.content.Context
import android.telephony.SubscriptionManager
import com.ralvotec.relio.HelperProof
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class HelperRulesTest {

    @Test
    fun methodOrderPutsTheHelpersOfferInTheAppsOrder() {
        val samsungOnMediatek = SocGate.table(AudioFamily.SAMSUNG_OTHER, Soc.MEDIATEK, 34)
        assertEquals(samsungOnMediatek.indexOf("policy_mix") - 1, samsungOnMediatek.indexOf("samsung_tx"))
        assertTrue("mtk_bgs" in samsungOnMediatek)
        assertFalse("direct" in MethodOrder.table(AudioFamily.QUALCOMM, 30))
        assertFalse("intercept" in MethodOrder.table(AudioFamily.QUALCOMM, 30))

        // Offered methods in the plan's order first, the rest by class; unoffered ones drop out.
        val off = listOf("policy_mix", "intercept", "mtk_bgs", "telephony_tx", "direct")
        val classes = mapOf("mtk_bgs" to MethodOrder.Klass.FAILED, "direct" to MethodOrder.Klass.PROVEN)
        assertEquals(listOf("telephony_tx", "intercept", "direct", "policy_mix", "mtk_bgs"),
            MethodOrder.resolve(off, classes, listOf("telephony_tx", "callfwd", "intercept")))
    }

    @Test
    fun micFactsRankTheLaddersRungs() {
        val s = CallAudio.Silence.SAMSUNG
        fun pick(facts: Map<String, MicFact>, memory: Map<MicLadder.Rung, MicLadder.State> = emptyMap(),
                 checkable: Boolean = false) =
            MicLadder.pick(s, false, "telephony_tx", memory, facts = facts, checkable = checkable)

        assertEquals(MicLadder.Rung.VENDOR, pick(emptyMap()).rung)
        val silentTelecom = pick(mapOf("vendor-mute" to MicFact.HEARD, "telecom-mute" to MicFact.SILENT))
        assertEquals(MicLadder.Rung.TELECOM, silentTelecom.rung)
        // A proven rung wins over one that cannot be checked; a check makes them equal again.
        val proven = mapOf(MicLadder.Rung.TELECOM to MicLadder.State.PROVEN)
        assertEquals(MicLadder.Rung.TELECOM, pick(emptyMap(), proven).rung)
        assertEquals(MicLadder.Rung.VENDOR, pick(emptyMap(), proven, checkable = true).rung)

        assertTrue(MicFacts.leavesRedirect(mapOf("redirect" to MicFact.HEARD), silentTelecom))
        assertFalse(MicFacts.leavesRedirect(mapOf("redirect" to MicFact.SILENT), silentTelecom))
    }

    @Test
    fun aReleasedRedirectModeWithNothingNextLeavesTheMicToTheLayersMute() {
        // A call starting with a redirect mode still held, no mute held and no redirect to come.
        assertEquals(listOf(MicTransition.Step.MUTE_FIRST, MicTransition.Step.RELEASE_MODE, MicTransition.Step.APPLY_PLAN),
            MicTransition.steps(MicTransition.Cause.CALL_START, true, false, null, null, false, MicPath.Setting.AUTO, false))
    }

    @Test
    fun theTelecomDumpMasksAMacWhoseOctetsLookLikeAClock() {
        val line = "BluetoothRouteManager: active device changed to 10:20:30:40:5A:6B"
        assertEquals(listOf("BluetoothRouteManager: active device changed to <mac>"),
            DiagFilter.telecom(line, zeroMs = System.currentTimeMillis()))
    }

    @Test
    fun handshakeNeedsTheSameTokenOnBothEnds() {
        val token = "0123456789abcdef0123456789abcdef"
        val right = handshake(token, token)
        assertEquals(HelperProof.Verdict.OK, right.first)
        assertNotNull(right.second)
        val wrong = handshake("fedcba9876543210fedcba9876543210", token)
        assertEquals(HelperProof.Verdict.NO_TOKEN, wrong.first)
        assertNull(wrong.second)
    }

    /** The app authenticates as HelperProof does; the helper verifies, proves and hands in the uid proof. */
    private fun handshake(appToken: String, helperToken: String): Pair<HelperProof.Verdict, HelperAuth.Anchor?> {
        val pool = Executors.newSingleThreadExecutor()
        try {
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
                val helper = pool.submit(Callable {
                    server.accept().use { s ->
                        val output = DataOutputStream(s.getOutputStream().buffered())
                        val anchor = HelperAuth.helperVerify(DataInputStream(s.getInputStream().buffered()), output,
                            helperToken, ByteArray(16) { (it * 7).toByte() })
                        if (anchor != null) {
                            HelperAuth.writeProof(output, anchor)
                            HelperProof.received(HelperAuth.hex(HelperAuth.uidProof(helperToken, anchor.ours, anchor.offer)),
                                System.currentTimeMillis())
                        }
                        anchor
                    }
                })
                val verdict = Socket(InetAddress.getLoopbackAddress(), server.localPort).use { s ->
                    s.soTimeout = 5_000
                    HelperProof.authenticate(DataInputStream(s.getInputStream().buffered()),
                        DataOutputStream(s.getOutputStream().buffered()), appToken, ByteArray(16) { it.toByte() },
                        required = true, clock = { System.currentTimeMillis() })
                }
                return verdict to helper.get(5, TimeUnit.SECONDS)
            }
        } finally {
            pool.shutdownNow()
        }
    }

    @Test
    fun noteDecoderHearsTheKeyedNotesTheEchoResponderWaitsFor() {
        val rate = 16_000
        val u = doubleArrayOf(600.0, 900.0, 1300.0, 1800.0)
        val d = doubleArrayOf(700.0, 1100.0, 1500.0, 2100.0)
        val ack = intArrayOf(0, 2, 1, 3)
        val echo = EchoResponder(rate, d, 100, 200L, intArrayOf(0, 1, 2, 3), intArrayOf(3, 2, 1, 0), ack, 12_000L, false)
        val pcm = Tune.keyed(ack, u, 100, rate) + ShortArray(rate / 10)
        val bin = rate * AirFeatures.FRAME_MS / 1000
        for (i in 0 until pcm.size / bin) {
            val chunk = pcm.copyOfRange(i * bin, (i + 1) * bin)
            echo.onDownFrame(AirFeatures.frame(i * 20L, chunk, bin, rate, listOf(u, d)))
        }
        assertTrue(echo.acked)
        assertTrue(echo.heardMs >= 300)

        // The other alphabet's note, and a frame of zeros, carry no note of alphabet 0.
        val decider = AirFeatures.NoteDecider(0)
        val other = Tune.keyed(intArrayOf(1), d, 20, rate)
        assertEquals(-1, decider.decide(AirFeatures.frame(0, other, bin, rate, listOf(u, d))))
        assertEquals(-1, decider.decide(AirFeatures.frame(0, ShortArray(bin), bin, rate, listOf(u, d))))
    }

    @Test
    fun simPinRefusesBadAndStaleRequests() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
            as SubscriptionManager
        shadowOf(sm).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo())
        fun why(req: String) = SimPin.request(JSONObject(req)).optString("why")

        assertEquals("bad-request", why("""{"op":"state","slot":2,"sub":5}"""))
        assertEquals("bad-request", why("""{"op":"state","slot":0}"""))
        assertEquals("no-sim", why("""{"op":"state","slot":0,"sub":6}"""))
        assertEquals("no-sim", why("""{"op":"state","slot":1,"sub":5}"""))
        // The slot's own sub passes on to the phone service.
        assertNotEquals("no-sim", why("""{"op":"lock","slot":0,"sub":5,"pin":"12","on":true}"""))
    }
}
