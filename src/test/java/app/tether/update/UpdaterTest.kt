package app.tether.update

import android.app.Activity
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Handler
import android.os.Looper
import app.tether.StandInTrust
import app.tether.until
import java.security.KeyPairGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.UpdateFeed

/** The self-update from the feed stand-in, as the update row's taps drive Updater. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: Activity
    private lateinit var feed: UpdateFeed
    private lateinit var trust: StandInTrust

    @Before
    fun start() {
        screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The check that the app's start (or coming to the front) asked for ends first, with no feed to reach.
        until { Updater.current()?.busy != true }
        AppSigner.sign(app)
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED)
        serve(AppSigner.key)
    }

    private fun serve(key: java.security.PrivateKey) {
        feed = UpdateFeed(key, AppSigner.cert, 133, "0.3.33-lab")
        trust = StandInTrust(feed)
    }

    @After
    fun stop() {
        trust.close()
        feed.close()
    }

    /** Checks the feed and, when it has an update, downloads it as a tap on the update row does. */
    private fun download(u: Updater): Updater.State {
        u.check()
        until { u.state !is Updater.State.Checking }
        if (u.state !is Updater.State.Available) return u.state
        u.tap(screen, false)
        until { Downloads.run(app); u.state is Updater.State.Ready || u.state is Updater.State.Failed }
        return u.state
    }

    @Test
    fun anUpdateIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        val u = Updater.get(app, "Relio")
        val ready = download(u) as Updater.State.Ready
        assertEquals(133L, ready.release.versionCode)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Robolectric's installer takes each committed session as installed.
        val installer = app.packageManager.packageInstaller
        val made = ArrayList<PackageInstaller.SessionInfo>()
        val installed = ArrayList<Boolean>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) { made += installer.getSessionInfo(id)!! }
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { installed += success }
        }, Handler(Looper.getMainLooper()))
        assertEquals(Updater.Tap.DONE, u.tap(screen, false))
        until { installed.isNotEmpty() }
        assertEquals(app.packageName, made.single().appPackageName)
        assertEquals(listOf(true), installed)
        // Its result reaches InstallReceiver before the next test.
        until { !u.busy }
    }

    @Test
    fun aTamperedApkOrAForgedManifestIsRefused() {
        val u = Updater.get(app, "Relio")
        feed.apk = feed.apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals(Updater.State.Failed(UpdateError.Kind.CHECKSUM), download(u))
        stop()
        serve(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private)
        assertEquals(Updater.State.Failed(UpdateError.Kind.NO_APK), download(u))
    }
}
