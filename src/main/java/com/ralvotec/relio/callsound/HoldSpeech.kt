/*
 * Synthesizes a string with Android text-to-speech into a temporary WAV in the cache directory,
 * then parses and resamples it. Initialisation and synthesis finish on callbacks, so digits blocks
 * on latches with the INIT_S and SYNTH_S timeouts in seconds. The finally block shuts the engine
 * down and deletes the file on every path.
 */
package com.ralvotec.relio.callsound

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object HoldSpeech {

    private const val INIT_S = 5L
    private const val SYNTH_S = 10L

    /**
     * Speaks [spoken] one character at a time with the best offline voice for
     * [locale] and returns it as mono PCM at [rate]. Null if the engine, the
     * voice or the synthesis fails.
     */
    fun digits(ctx: Context, spoken: String, locale: Locale, rate: Int): ShortArray? {
        val latch = CountDownLatch(1)
        var ready = -1
        val engine = TextToSpeech(ctx.applicationContext) { status -> ready = status; latch.countDown() }
        val cache = File(ctx.cacheDir, "relio-hold-digits.wav")
        try {
            if (!latch.await(INIT_S, TimeUnit.SECONDS) || ready != TextToSpeech.SUCCESS) return null
            // Only offline voices whose language matches are considered, with the country ignored;
            // the highest quality wins, and none gives null.
            val voice = (engine.voices ?: emptySet<Voice>())
                .filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired }
                .maxByOrNull { it.quality }
                ?: return null
            engine.voice = voice
            engine.setSpeechRate(0.85f)
            val speaking = CountDownLatch(1)
            var ok = false
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // Only onDone sets ok; both onError overloads release the latch with ok still
                // false.
                override fun onDone(utteranceId: String?) { ok = true; speaking.countDown() }
                override fun onError(utteranceId: String?) { speaking.countDown() }
                override fun onError(utteranceId: String?, errorCode: Int) { speaking.countDown() }
            })
            // Each character becomes its own item, so "123" is spoken as "1, 2, 3".
            val phrase = spoken.toList().joinToString(", ")
            if (engine.synthesizeToFile(phrase, Bundle(), cache, "relio-hold-digits") != TextToSpeech.SUCCESS)
                return null
            // The SUCCESS check above only means the request was queued; completion is awaited
            // here.
            if (!speaking.await(SYNTH_S, TimeUnit.SECONDS) || !ok) return null
            val (pcm, engineRate) = wav(cache.readBytes()) ?: return null
            return resample(pcm, engineRate, rate)
        } finally {
            runCatching { engine.shutdown() }
            runCatching { cache.delete() }
        }
    }

    fun wav(b: ByteArray): Pair<ShortArray, Int>? {
        if (b.size < 12 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(b, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var format = 0; var c = 0; var rate = 0; var bits = 0; var pos = 12
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4, Charsets.US_ASCII); val n = u32(b, pos + 4).toInt()
            if (n < 0 || pos + 8 + n > b.size + 1) return null
            when (id) {
                "fmt " -> {
                    // Fields sit at fixed offsets from the chunk start, with bits at 22; a data
                    // chunk seen before fmt fails below because format is still 0.
                    if (n < 16 || pos + 24 > b.size) return null
                    format = u16(b, pos + 8); c = u16(b, pos + 10); rate = u32(b, pos + 12).toInt(); bits = u16(b, pos + 22)
                }
                "data" -> {
                    // Only 16-bit PCM, mono or stereo, 8-48 kHz; channels are averaged down to mono.
                    if (format != 1 || bits != 16 || c !in 1..2 || rate !in 8_000..48_000) return null
                    // A truncated data chunk is clipped to the bytes present and a partial frame
                    // is dropped, so n = 10 in stereo gives 2 frames.
                    val frames = minOf(n, b.size - pos - 8) / (c * 2)
                    val pcm = ShortArray(frames) { i ->
                        var sum = 0; for (k in 0 until c) sum += u16(b, pos + 8 + (i * c + k) * 2).toShort()
                        (sum / c).toShort()
                    }
                    return pcm to rate
                }
            }
            // Chunks are padded to even length, so n = 5 moves pos by 14.
            pos += 8 + n + (n and 1)
        }
        return null
    }

    private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 255) or ((b[i + 1].toInt() and 255) shl 8)
    private fun u32(b: ByteArray, i: Int) = u16(b, i).toLong() or (u16(b, i + 2).toLong() shl 16)

    fun resample(pcm: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || pcm.isEmpty()) return pcm
        // Computed in Long so size times rate cannot overflow; 22050 samples going from 22050 to
        // 16000 give 16000.
        val n = (pcm.size.toLong() * to / from).toInt()
        return ShortArray(n) { i ->
            val p = i * from.toDouble() / to
            val j = p.toInt().coerceAtMost(pcm.size - 1)
            val k = (j + 1).coerceAtMost(pcm.size - 1)
            // Linear interpolation between neighbours: p = 2.25 weighs pcm[2] by 0.75 and pcm[3]
            // by 0.25, and k is clamped so the last sample repeats.
            val w = p - j
            (pcm[j] * (1 - w) + pcm[k] * w).toInt().toShort()
        }
    }
}
