package com.ralvotec.relio

import android.Manifest
import android.content.Context
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

/** The phone's Wi-Fi (a host stand-in): a local-only hotspot starts with the configuration given. */
@Implements(WifiManager::class)
class LocalOnlyWifi : ShadowWifiManager() {
    @RealObject
    private lateinit var real: WifiManager

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onStarted(real.LocalOnlyHotspotReservation(config)) }
    }

    companion object {
        var config: SoftApConfiguration? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalOnlyWifi::class])
class LocalFileHotspotTest {
    private val app = RuntimeEnvironment.getApplication()

    private val owner = object : LocalFileHotspot.Owner {
        override fun context(): Context = app
        override fun prefs() = app.getSharedPreferences("app", Context.MODE_PRIVATE)
        override fun startRefusal(): String? = null
        override fun inCall() = false
        override fun hotspotChanged() {}
    }

    @Before
    fun allowWifi() {
        shadowOf(app).grantPermissions(LocalFileHotspot.requiredPermission(), Manifest.permission.CHANGE_WIFI_STATE)
    }

    private fun started(ssid: String, pass: String?, security: Int): LocalFileHotspot {
        LocalOnlyWifi.config = SoftApConfiguration.Builder().setSsid(ssid).setPassphrase(pass, security).build()
        return LocalFileHotspot(owner, Handler(Looper.getMainLooper())).also {
            it.enable(true)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theStartedHotspotsCredentialsBecomeAWifiQr() {
        val hotspot = started("RELIO;a:b", "pass,word\\1", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
        assertEquals(LocalFileHotspot.ON, hotspot.status())
        assertEquals("WIFI:T:WPA;S:RELIO\\;a\\:b;P:pass\\,word\\\\1;;", hotspot.credentials().wifiQR())
    }

    @Test
    fun anOpenLocalHotspotIsGivenBackAndRetried() {
        val hotspot = started("RELIO-open", null, SoftApConfiguration.SECURITY_TYPE_OPEN)
        assertNull(hotspot.credentials())
        assertEquals(LocalFileHotspot.RETRYING, hotspot.status())
        assertEquals("Secure local hotspot unavailable", hotspot.failure())
    }
}
