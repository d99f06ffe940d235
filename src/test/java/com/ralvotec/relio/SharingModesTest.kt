package com.ralvotec.relio

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.tether.R
import app.tether.TetherApp
import app.tether.adb.helperAdbd
import app.tether.link.LinkService
import app.tether.link.TestCentral
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralvotec.relio.tunnel.RelioTunnel
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalOnlyWifi::class])
class SharingModesTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    /** A new process: the parts it makes once would otherwise still hold an earlier test's app. */
    @Before
    fun freshProcess() {
        for (c in listOf(RelioWifiAndroid::class.java, RelioFiles::class.java, RelioTunnel::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main thread, its clock going on, until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun theHotspotAskedOnTheInternetPageIsRefusedWhereItWouldCutTheHelpersWifi() {
        helperAdbd(app).use {
            assertNull(app.hub.helper.ensureRunning())
            val root = Robolectric.buildActivity(HotspotActivity::class.java).setup().get().window.decorView
            tap(root, app.getString(R.string.rd_hotspot))
            // This phone cannot keep Wi-Fi beside a hotspot, and its running helper has neither USB debugging nor a
            // restart of adbd to keep it reached without Wi-Fi.
            try {
                until { app.getString(R.string.relio_files_refused_concurrency) in texts(root) }
            } finally { app.hub.helper.quit() }
        }
    }

    @Test
    fun theCentralsHotspotRequestIsAnsweredAndTheModeReported() {
        TestCentral(app).link().use { c ->
            c.send("sync", JSONObject().put("caps", JSONArray().put("${RelioNetExtension.ID}/1")))
            // The in-memory link rehearses: the request is judged, nothing is switched.
            val reply = c.request(RelioNetExtension.WIFI, JSONObject().put("mode", "hotspot"))!!
            assertEquals("dry", reply.b.getString("why"))
            // Android's own hotspot comes on.
            app.sendStickyBroadcast(Intent(TetherInterfaces.ACTION).putStringArrayListExtra("tetherArray", arrayListOf("wlan0")))
            val status = c.request("status")!!.b.getJSONObject("ext").getJSONObject(RelioNetExtension.ID)
            assertEquals("hotspot", status.getJSONObject("wifi").getString("mode"))
        }
    }

    @Test
    fun theLocalHotspotsCredentialsAreShownAsAWifiQr() {
        shadowOf(app).grantPermissions(LocalFileHotspot.requiredPermission(), Manifest.permission.CHANGE_WIFI_STATE)
        shadowOf(app.getSystemService(WifiManager::class.java)).setStaApConcurrencySupported(true)
        LocalOnlyWifi.config = SoftApConfiguration.Builder().setSsid("RELIO-4821")
            .setPassphrase("kettle-mint-19", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()
        Robolectric.setupService(LinkService::class.java)
        val root = Robolectric.buildActivity(HotspotActivity::class.java).setup().get().window.decorView
        tap(root, app.getString(R.string.rd_no_internet))
        val qr = root.findViewWithContentDescription(app.getString(R.string.rd_join_code))
        until { qr.isShown && qr.drawable != null }
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("WIFI:T:WPA;S:RELIO-4821;P:kettle-mint-19;;", read.text)
    }

    private fun View.findViewWithContentDescription(d: String): ImageView = when {
        contentDescription == d -> this as ImageView
        this is ViewGroup -> (0 until childCount).firstNotNullOf { getChildAt(it).runCatching { findViewWithContentDescription(d) }.getOrNull() }
        else -> error("none")
    }
}
