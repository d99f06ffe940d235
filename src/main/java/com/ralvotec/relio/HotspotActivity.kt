package com.ralvotec.relio

import android.os.Bundle

import com.ralvotec.relio.settings.InternetPage

/**
 * The Hotspot page, entered from Settings like every other page.
 */
class HotspotActivity : PageActivity() {

    /**
     * onCreate expects this page on top. If another page is on top, the as? cast gives null and no
     * ask is made.
     */
    override fun root(): InternetPage = InternetPage(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened to ask for Wi-Fi access: ask on the page, unless it is already granted. Off a
        // fresh start only, so a recreation does not replay an ask already made on this screen.
        if (savedInstanceState == null &&
            intent.getBooleanExtra(EXTRA_WIFI_ACCESS, false) &&
            !LocalFileHotspot.permitted(this)) {
            (nav.top as? InternetPage)?.askWifiAccess()
        }
    }

    /**
     * The extra is read with a default of false, so an intent without it never triggers the ask.
     */
    companion object {
        /** Set when this page was opened to ask for Wi-Fi access. */
        const val EXTRA_WIFI_ACCESS = "com.ralvotec.relio.extra.WIFI_ACCESS"
    }
}
