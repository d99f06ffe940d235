package app.tether.update

import android.app.DownloadManager
import android.net.Uri
import java.io.File
import java.security.KeyPairGenerator
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.UpdateFeed

/**
 * The feed's release read, verified against the app's own signer, downloaded and checked, with the
 * steps that Updater.check and Updater.download take (Updater itself joins the build with TetherApp).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateFeedTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var feed: UpdateFeed

    @Before
    fun start() {
        AppSigner.sign(app)
        feed = UpdateFeed(AppSigner.key, AppSigner.cert, 133, "0.3.33-lab")
        HttpsURLConnection.setDefaultSSLSocketFactory(feed.trust().socketFactory)
    }

    @After
    fun stop() = feed.close()

    private fun download(): Pair<Release, File> {
        val json = JSONObject(Net.text(RelioFeed.FEED_URL, "application/json", 8192))
        val release = RelioFeed.verifyDocument(json, RelioFeed.installedSigner(app), Verify.installedCode(app)).release()
        app.getSystemService(DownloadManager::class.java)!!.enqueue(
            DownloadManager.Request(Uri.parse(release.apkUrl)).setDestinationInExternalFilesDir(app, "updates", release.apkName),
        )
        Downloads.run(app)
        return release to File(app.getExternalFilesDir("updates"), release.apkName)
    }

    @Test
    fun aNewerReleaseIsFoundDownloadedAndVerified() {
        val (release, apk) = download()
        assertEquals(133L, release.versionCode)
        assertEquals(release.apkBytes, apk.length())
        assertEquals(release.sha256, Verify.sha256(apk))
        Verify.apk(app, apk, release)
        RelioFeed.requirePinnedSigner(app, apk)
    }

    @Test
    fun aTamperedApkIsRefused() {
        feed.apk = feed.apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        val (release, apk) = download()
        // Updater refuses it on the digest (CHECKSUM) before it asks Verify.apk, which refuses it too.
        assertNotEquals(release.sha256, Verify.sha256(apk))
        assertThrows(UpdateError::class.java) { Verify.apk(app, apk, release) }
    }

    @Test
    fun aManifestSignedWithAnotherKeyIsRefused() {
        feed.close()
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        feed = UpdateFeed(other.private, AppSigner.cert, 133, "0.3.33-lab")
        HttpsURLConnection.setDefaultSSLSocketFactory(feed.trust().socketFactory)
        val json = JSONObject(Net.text(RelioFeed.FEED_URL, "application/json", 8192))
        val refused = assertThrows(RelioFeed.Invalid::class.java) {
            RelioFeed.verifyDocument(json, RelioFeed.installedSigner(app), Verify.installedCode(app))
        }
        assertEquals("Invalid release signature", refused.message)
    }
}
