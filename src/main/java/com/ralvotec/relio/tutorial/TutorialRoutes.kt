package com.ralvotec.relio.tutorial

import android.app.Activity
import android.content.Intent
import app.tether.ui.MainActivity
import com.ralvotec.relio.SetupActivity
import com.ralvotec.relio.settings.CallSoundPage
import com.ralvotec.relio.settings.CallsRingingPage
import com.ralvotec.relio.settings.GuidesPage
import com.ralvotec.relio.settings.HelpPage
import com.ralvotec.relio.settings.InternetPage
import com.ralvotec.relio.settings.PhonePage
import com.ralvotec.relio.settings.RootPage
import com.ralvotec.relio.settings.SettingsHost
import com.ralvotec.relio.settings.SettingsPage
import com.ralvotec.relio.settings.UssdPage

/**
 * Navigates the Android app for a tutorial's coach stops, by the routes the catalogue names.
 *
 * It matches the literal route string, so a route this build has never heard of opens nothing rather than
 * the wrong screen.
 */
object TutorialRoutes {
    /** Take [activity] to [route]. */
    fun open(activity: Activity, route: String) {
        // A route with no branch matches nothing and opens nothing. "android:settings" pops to the
        // root inside MainActivity; anywhere else it brings MainActivity forward.
        when (route) {
            "android:connection" -> stack(activity) { listOf(PhonePage(it)) }
            "android:callSound" -> stack(activity) { listOf(CallSoundPage(it)) }
            "android:internet" -> stack(activity) { listOf(InternetPage(it)) }
            "android:carrierMenus" -> stack(activity) { listOf(CallsRingingPage(it), UssdPage(it)) }
            // The setup wizard is a separate activity, so reaching it starts it.
            "android:setup.callSound" -> if (activity !is SetupActivity) activity.startActivity(
                Intent(activity, SetupActivity::class.java).putExtra("tour", true))
            "android:settings" -> host(activity)?.let { h ->
                while (h.nav.depth > 1 && h.nav.pop()) {}
            } ?: openMain(activity)
            "android:setup.qr" -> if (activity !is SetupActivity) activity.startActivity(Intent(activity, SetupActivity::class.java))
            "android:guides" -> stack(activity) { listOf(HelpPage(it), GuidesPage(it)) }
        }
    }

    /** Whether [activity] is already showing the page a route points at. Pages are matched by class. */
    fun inFront(activity: Activity, route: String): Boolean {
        // Outside a SettingsHost, top is null, so every page route reads as not in front.
        val host = activity as? SettingsHost
        val top = host?.nav?.top
        return when (route) {
            "android:connection" -> top is PhonePage
            "android:callSound" -> top is CallSoundPage
            "android:internet" -> top is InternetPage
            "android:carrierMenus" -> top is UssdPage
            "android:setup.callSound", "android:setup.qr" -> activity is SetupActivity
            "android:settings" -> top is RootPage
            "android:guides" -> top is GuidesPage
            else -> true   // an unknown route opens nothing, so there is nothing to open again
        }
    }

    /** Pop back to the root, then push [pages] bottom to top; only the last one is pushed as the shown one. */
    private fun stack(a: Activity, pages: (SettingsHost) -> List<SettingsPage>) {
        // From any other activity this only brings MainActivity forward. The requested pages are
        // not pushed by this call.
        val h = host(a) ?: return openMain(a)   // not in the main activity: open it instead
        // The loop pops until one page is left. It stops early if pop() returns false, so it
        // cannot spin.
        while (h.nav.depth > 1 && h.nav.pop()) {}
        val list = pages(h)
        // Only the last page is pushed as the shown one. For "android:carrierMenus",
        // CallsRingingPage goes in with false and UssdPage with true, so CallsRingingPage sits
        // beneath it.
        list.forEachIndexed { i, p -> h.nav.push(p, i == list.lastIndex) }
    }

    /**
     * Only MainActivity is treated as a host here.
     */
    private fun host(a: Activity): SettingsHost? = a as? MainActivity

    /** Brings the main activity to the front; failures are ignored. */
    private fun openMain(a: Activity) {
        runCatching {
            // The class is named by string. CLEAR_TOP with SINGLE_TOP reuses an existing
            // MainActivity and finishes the activities above it, instead of stacking a new
            // instance.
            a.startActivity(Intent().setClassName(a, "app.tether.ui.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }
}
