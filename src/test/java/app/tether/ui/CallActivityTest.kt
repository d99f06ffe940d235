package app.tether.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.tether.R
import app.tether.TetherApp
import app.tether.link.DebugReceiver
import app.tether.telecom.CallRegistry
import app.tether.telecom.TelecomStandIn
import app.tether.telecom.TetherInCallService
import app.tether.until
import com.ralvotec.relio.phone.AddressKeys
import com.ralvotec.relio.tap
import com.ralvotec.relio.phone.PhoneRig
import com.ralvotec.relio.phone.PhoneStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private val main get() = shadowOf(Looper.getMainLooper())

    @Test
    fun aTestLineCallShowsTheCallScreenWhoseButtonsAnswerAndEndIt() {
        val telecom = TelecomStandIn()
        assertEquals("ringing", debug("fake_incoming"))
        telecom.connect()
        main.idle()
        assertEquals("ringing", CallRegistry.list().single().state)
        // The ringing call's full-screen alert brings up the call screen.
        val alert = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .single { it.id == TetherInCallService.NOTIF_CALL }.notification.fullScreenIntent
        val a = Robolectric.buildActivity(CallActivity::class.java, shadowOf(alert).savedIntent).setup().get()
        assertTrue(a.shown(a.getString(R.string.call_incoming)))
        a.button(R.string.call_answer).performClick(); main.idle()
        assertEquals("active", CallRegistry.list().single().state)
        a.button(R.string.call_end).performClick(); main.idle()
        assertEquals(emptyList<Any>(), CallRegistry.list())
        assertTrue(a.shown(a.getString(R.string.call_ended)))
        main.idleFor(Duration.ofSeconds(2))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aRingingCallIsDeclinedWithATextFromTheCallScreen() {
        val telecom = TelecomStandIn()
        assertEquals("ringing", debug("fake_incoming"))
        telecom.connect()
        // The SIM the text goes out on, once the call rings: the rig lets Telecom take calls by itself.
        PhoneRig()
        main.idle()
        val a = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        a.button(R.string.pa_reply).performClick(); main.idle()
        val reason = a.getString(R.string.pa_reply_cant_talk)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, reason)
        assertEquals(emptyList<Any>(), CallRegistry.list())
        // The text goes out off the main thread.
        until { PhoneStore.get(app).outboxFor(AddressKeys.threadKey("5550100")).isNotEmpty() }
        val sent = PhoneStore.get(app).outboxFor(AddressKeys.threadKey("5550100")).single()
        assertEquals(listOf(reason, "reply"), listOf(sent.body, sent.origin))
    }

    /** Sends one of DebugReceiver's commands and waits for its answer. */
    private fun debug(cmd: String): String? {
        var result: String? = null
        app.sendOrderedBroadcast(Intent(app, DebugReceiver::class.java).putExtra("cmd", cmd), null, object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, i: Intent) { result = resultData }
        }, null, Activity.RESULT_OK, null, null)
        val until = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < until) { main.idle(); Thread.sleep(10) }
        return result
    }

    private fun Activity.button(text: Int): View = find(window.decorView) { it.contentDescription == getString(text) }!!
    private fun Activity.shown(text: String) = find(window.decorView) { it is android.widget.TextView && it.text == text && it.isShown } != null

    private fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }
}
