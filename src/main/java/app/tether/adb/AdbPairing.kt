/*
 * Helpers for ADB pairing. A typed code is reduced to six ASCII digits and reported to PairWatch.
 * A failure is turned into a short one-line reason. AdbPairingService is started in the
 * foreground.
 */
package app.tether.adb

import android.content.Context
import android.content.Intent
import android.util.Log

import app.tether.TetherApp

import com.ralvotec.relio.PairLogic
import com.ralvotec.relio.PairSecret
import com.ralvotec.relio.PairWatch

object AdbPairing {
    // Keeps only digits, mapping Arabic-Indic and Persian digits to ASCII; a code must have exactly six.
    fun normalizeCode(raw: String?): String? = buildString {
        raw.orEmpty().forEach { ch ->
            when (ch.code) {
                in 0x30..0x39 -> append(ch)
                in 0x0660..0x0669 -> append(ch - 0x0660 + '0'.code)
                in 0x06F0..0x06F9 -> append(ch - 0x06F0 + '0'.code)
                else -> Unit
            }
        }
    }.takeIf { it.length == 6 }

    /**
     * Uses the message, or the class name when the message is null or blank. Whitespace runs
     * become single spaces and the result is capped at 160 characters.
     */
    fun shortReason(t: Throwable): String =
        (t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName)
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(160)

    /**
     * PairWatch hears about every attempt, with a null secret when the code is invalid; the return
     * value says whether the code was valid.
     */
    fun typed(app: TetherApp, raw: String?, way: PairLogic.Way = PairLogic.Way.NOTICE): Boolean {
        val code = normalizeCode(raw)
        PairWatch.typed(app, way, code?.let { PairSecret(it) })
        return code != null
    }

    fun foreground(ctx: Context) {
        // A failed start is only logged, so callers never see the exception.
        runCatching {
            ctx.startForegroundService(Intent(ctx, AdbPairingService::class.java))
        }.onFailure { Log.w("Tether", "pairing service not started (${it.javaClass.simpleName})") }
    }
}
