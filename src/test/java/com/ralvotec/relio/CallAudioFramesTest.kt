package com.ralvotec.relio

import app.tether.audio.AudioRestart
import app.tether.core.AudioFrame
import app.tether.core.G711
import app.tether.link.ClientCodecs
import app.tether.link.UplinkNotice
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the call-audio bridge does to each frame, how it counts them, and what the helper's reports make it do. */
@RunWith(RobolectricTestRunner::class)
class CallAudioFramesTest {

    @Test
    fun aFrameCrossesTheLinkAsMuLawUnderItsSequenceNumber() {
        val pcm = ShortArray(160) { (8_000 * sin(2 * PI * 440 * it / 8_000)).toInt().toShort() }
        val frame = AudioFrame.parse(AudioFrame(AudioFrame.PCMU, 0x1234, G711.encode(pcm)).encoded())!!
        assertEquals(0x1234, frame.seq)
        assertEquals(AudioFrame.PCMU, frame.codec)
        val back = G711.decode(frame.payload)
        // µ-law keeps each sample within about 1/32 of its size.
        for (i in pcm.indices) assertTrue(abs(back[i] - pcm[i]) <= abs(pcm[i].toInt()) / 16 + 8)
        assertEquals(0, G711.decode(G711.encode(0.toShort())).toInt())
        assertNull(AudioFrame.parse(byteArrayOf(3, 0, 1, 9)))
        assertNull(AudioFrame.parse(byteArrayOf(1, 0)))
    }

    @Test
    fun theMeterCountsLostRepeatedAndLateUplinkFrames() {
        val ms = 1_000_000L
        val m = CallLinkMeter(0)
        m.upFrame(20 * ms, 0)
        m.upFrame(40 * ms, CallLinkMeter.missing(3))
        m.upFrame(140 * ms, 0)
        m.upDropped(150 * ms)
        m.down(160 * ms, 1)
        m.down(170 * ms, 0)
        val t = m.totals()
        assertEquals(listOf(3L, 2L, 1L, 1L, 100L, 2L, 1L), listOf(t.getLong("upFrames"), t.getLong("upMissing"),
            t.getLong("upDropped"), t.getLong("upGaps"), t.getLong("upWorstGapMs"), t.getLong("downIn"), t.getLong("downSent")))
        val json = m.json()
        assertEquals("[[0,3,2,1,2,1]]", json.getJSONArray("seconds").toString())
        assertEquals("[[40,100]]", json.getJSONArray("gaps").toString())
        assertEquals(listOf(0, 0, 0, 2), listOf(0, 1, 0x8001, 3).map { CallLinkMeter.missing(it) })

        assertEquals("up 3 frames from the iPhone, 2 missing in its count, 1 gaps over 45 ms (worst 100 ms)",
            CallAudioMeterReport.summary(null, null, json))
        assertEquals("no figures came from the helper", CallAudioMeterReport.summary(null, null, null))
        val helper = JSONObject().put("inject", "direct").put("meter", JSONObject()).put("uplinkEvents", JSONArray())
        val body = CallAudioMeterReport.audioStatsBody("s", helper)
        assertEquals("{\"inject\":\"direct\"}", body.getJSONObject("helper").toString())
        assertTrue(helper.has("meter"))
    }

    @Test
    fun theVoiceSettingShapesTheDownlinkOnlyWhenAsked() {
        val natural = CallTone.processor(CallTone.Preset.NATURAL, 16_000)
        val pcm = ShortArray(320) { (5_000 * sin(2 * PI * 100 * it / 16_000)).toInt().toShort() }
        assertSame(pcm, natural.process(pcm))
        fun rms(hz: Int): Double {
            val p = CallTone.processor(CallTone.Preset.CLEARER, 16_000)
            var out = ShortArray(0)
            for (f in 0 until 25) out = p.process(ShortArray(320) { (5_000 * sin(2 * PI * hz * (f * 320 + it) / 16_000)).toInt().toShort() })
            return sqrt(out.sumOf { it.toDouble() * it } / out.size)
        }
        // The preset's high-pass takes the hum out while the voice band stays.
        assertTrue(rms(100) * 20 < rms(2_000))
        assertEquals(CallTone.Preset.DEFAULT, CallTone.Preset.of("unknown"))
    }

    @Test
    fun theHelpersReportsDecideTheRestartTheNoticeAndTheCodec() {
        val info = JSONObject().put("profile", "classic").put("capture", "voice_downlink").put("inject", "telephony_tx")
            .put("errors", JSONArray().put("inject:intercept not available in mode 2"))
        assertTrue(AudioRestart.wanted(33, info, "auto", 0, 3_000, true))
        assertFalse(AudioRestart.wanted(33, info, "auto", 1, 3_000, true))
        assertFalse(AudioRestart.wanted(33, info, "auto", 0, 2_999, true))
        assertFalse(AudioRestart.wanted(33, JSONObject(info.toString()).put("profile", "direct"), "auto", 0, 3_000, true))
        assertFalse(AudioRestart.wanted(33, info, "telephony_tx", 0, 3_000, true))
        val deaf = JSONObject().put("capture", JSONObject.NULL)
        assertTrue(AudioRestart.captureNone(33, deaf, false, true, 3_000, false))
        assertFalse(AudioRestart.captureNone(33, deaf, true, true, 3_000, false))

        // The central hears of its voice only when the injection closes, and again once it opens.
        assertNull(UplinkNotice.next(UplinkNotice.injectOpen(info), null))
        assertEquals(false, UplinkNotice.next(UplinkNotice.injectOpen(JSONObject().put("inject", JSONObject.NULL)), null))
        assertEquals(true, UplinkNotice.next(true, false))
        assertNull(UplinkNotice.next(false, false))

        assertTrue(ClientCodecs.reannounce("pcmu", "opus", 16_000, 16_000))
        assertFalse(ClientCodecs.reannounce("pcmu", "opus", 16_000, 8_000))
        assertFalse(ClientCodecs.reannounce(null, "opus", 16_000, 16_000))
        val codecs = ClientCodecs()
        codecs.remember("k", listOf("opus", "pcmu"))
        codecs.remember("k", emptyList())
        assertArrayEquals(arrayOf("opus", "pcmu"), codecs.known("k")!!.toTypedArray())
        assertNull(codecs.known(null))
    }
}
