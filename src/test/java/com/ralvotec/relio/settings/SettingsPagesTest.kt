package com.ralvotec.relio.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.tether.R
import app.tether.TetherApp
import app.tether.link.TestCentral
import app.tether.ui.MainActivity
import com.ralvotec.relio.HoldTestActivity
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.tutorial.TutorialOffer
import com.ralvotec.relio.tutorial.TutorialRunner
import com.ralvotec.relio.tutorial.TutorialState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val main get() = shadowOf(Looper.getMainLooper())

    /** The settings store outlives the test's app (its handle is the process's), so the flag is taken back. */
    @After fun forget() { RelioSetup.prefs(app).edit().remove("first_run_done").remove("first_run_version").commit() }

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        RelioSetup.finishFirstRun(app)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }
    }

    /** Lets the pages' reads off the main thread land. */
    private fun settle() = repeat(5) { main.idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    @Test
    fun theRootShowsThePairCardUntilAnIphoneLinksThenItsStatusCardAndTiles() {
        val a = open()
        assertTrue(a.nav.top is RootPage)
        assertTrue(a.shown(a.getString(R.string.st_pair_title)))
        assertFalse(a.shown(a.getString(R.string.mn_photos_files)))
        // The Call sound tile alone on its line stands as tall as the Calls tile above it.
        val calls = a.tile(R.string.mn_calls_ringing).height
        assertTrue(calls > 1)
        assertEquals(calls, a.tile(R.string.st_call_sound).height)
        TestCentral(app).link().use {
            settle()
            assertFalse(a.shown(a.getString(R.string.st_pair_title)))
            assertTrue(a.shown("Test iPhone"))
            for (tile in listOf(R.string.mn_calls_ringing, R.string.st_pg_texts, R.string.st_call_sound, R.string.mn_photos_files))
                assertTrue(a.shown(a.getString(tile)))
            // Tapping the card opens the phone page.
            clickable(a.text("Test iPhone")!!).performClick(); settle()
            assertTrue(a.nav.top is PhonePage)
        }
    }

    @Test
    fun everyRoutedPageOpensFromTheRoot() {
        TestCentral(app).link().use {
            val a = open()
            for (key in SettingsRoutes.KEYS) {
                a.nav.push(SettingsRoutes.page(a, key)!!, false); settle()
                // The Xiaomi page closes itself on a phone that needs none of its steps.
                assertEquals(if (key == "xiaomi") "root" else key, a.nav.top!!.key)
                a.nav.popToRoot(); settle()
            }
        }
    }

    @Test
    fun theCallSoundPageShowsWhereCallSoundStands() {
        val a = open(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_FIX).putExtra(MainActivity.EXTRA_PAGE, "call-sound"))
        val page = a.nav.top as CallSoundPage
        // A fresh install has not set call sound up: the header says so and offers to start it.
        assertEquals(CallSoundPage.State.NOT_SET_UP, CallSoundPage.state(page))
        assertTrue(a.shown(a.getString(R.string.rd_sound_needs_you)))
        assertTrue(a.shown(a.getString(R.string.st_fix_call_sound)))
    }

    @Test
    fun theGlanceTourRunsFromItsFirstStepToItsEndOverItsScreens() {
        TestCentral(app).link().use {
            val a = open(Intent(app, MainActivity::class.java).putExtra(TutorialOffer.EXTRA_TUTORIAL, TutorialOffer.GLANCE))
            val seen = mutableListOf<String>()
            while (TutorialRunner.active) {
                seen += "${TutorialRunner.current!!.current.id}@${a.nav.top!!.key}"
                clickable(a.text(if (TutorialRunner.current!!.current.id == "end") "Done" else "Next")!!).performClick(); settle()
            }
            assertEquals(listOf("card@root", "tiles@root", "connection@iphone", "call-sound@call-sound", "end@call-sound"), seen)
            assertEquals(TutorialState.Seen.DONE, TutorialState.seen(app, TutorialOffer.GLANCE)?.result)
        }
    }

    @Test
    fun theHoldTestKeepsATypedNumberAcrossARotation() {
        val c = Robolectric.buildActivity(HoldTestActivity::class.java).setup()
        settle()
        (find(c.get().window.decorView) { it is EditText } as EditText).setText("+15551234567")
        c.recreate(); settle()
        assertEquals("+15551234567", (find(c.get().window.decorView) { it is EditText } as EditText).text.toString())
    }

    private fun Activity.text(t: String): View? = find(window.decorView) { it is TextView && it.text.toString() == t && it.isShown }
    private fun Activity.shown(t: String) = text(t) != null
    private fun Activity.tile(name: Int) = clickable(text(getString(name))!!)
    private fun clickable(v: View): View = if (v.isClickable) v else clickable(v.parent as View)

    private fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }
}
