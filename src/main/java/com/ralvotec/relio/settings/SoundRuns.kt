package com.ralvotec.relio.settings

import app.tether.TetherApp

import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.SoundResult

/**
 * The 20 cap applies after rowJson but before of, so fewer than 20 runs can come back.
 */
object SoundRuns {
    /** Up to 20 parsed runs from the 40 most recent saved test rows; rows that don't parse are skipped. */
    fun read(app: TetherApp): List<SoundResult.Run> =
        CallSoundTest.db(app).recent(40)
            .mapNotNull { SoundResult.rowJson(it) }.take(20)
            .mapNotNull { SoundResult.of(it) }
}
