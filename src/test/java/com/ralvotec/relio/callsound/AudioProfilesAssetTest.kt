package com.ralvotec.relio.callsound

import app.tether.update.AppSigner
import app.tether.update.RelioFeed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The APK's audio-profiles snapshot, read as AudioProfilesSync.current reads it when relio.db holds none. */
@RunWith(RobolectricTestRunner::class)
class AudioProfilesAssetTest {
    @Test
    fun theAssetVerifiesWithTheAppsSigner() {
        val app = RuntimeEnvironment.getApplication()
        AppSigner.sign(app)
        val text = app.assets.open(AudioProfilesFeed.ASSET).use { it.readBytes().toString(Charsets.UTF_8) }
        val doc = AudioProfilesFeed.verify(text, RelioFeed.installedSigner(app), 0L, 132L, true)
        assertEquals(1L, doc.seq)
    }
}
