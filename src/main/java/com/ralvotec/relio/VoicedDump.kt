package com.ralvotec.relio

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Captures audio frames to a file in external files as raw 16-bit
 * little-endian PCM, replacing any earlier capture. Stops by itself once
 * [seconds] worth of samples at [rate] have been written. Best-effort: a
 * failed open leaves it closed, and a failed write closes it.
 */
class VoicedDump(
    private val file: File,
    private val rate: Int,
    private val seconds: Int = 60,
) {
    private var out: OutputStream? =
        try {
            // FileOutputStream truncates an existing file, so each instance starts a fresh
            // capture.
            BufferedOutputStream(FileOutputStream(file), 65536)
        } catch (_: Throwable) {
            null
        }
    private var samples = 0L

    val open: Boolean
        @Synchronized get() = out != null

    @Synchronized
    fun write(pcm: ShortArray) {
        val o = out ?: return
        val bytes = ByteArray(pcm.size * 2)
        for (k in pcm.indices) {
            // Low byte first, so 0x1234 is written as 0x34 then 0x12.
            bytes[2 * k] = pcm[k].toByte()
            bytes[2 * k + 1] = (pcm[k].toInt() shr 8).toByte()
        }
        try {
            o.write(bytes)
        } catch (_: Throwable) {
            close()
            return
        }
        samples += pcm.size
        // The whole frame is written before this check, so the file can pass the limit by up to
        // one frame.
        if (samples >= rate.toLong() * seconds) close()
    }

    @Synchronized
    fun close() {
        runCatching { out?.close() }
        out = null
    }

    companion object {
        const val NAME = "relio-down-voiced.pcm"

        fun file(ctx: Context): File? = ctx.getExternalFilesDir(null)?.let { File(it, NAME) }

        fun clear(ctx: Context) {
            runCatching { file(ctx)?.takeIf { it.exists() }?.delete() }
        }
    }
}
