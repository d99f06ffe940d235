package com.ralvotec.relio.phone

import android.app.role.RoleManager
import android.provider.CallLog
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.tether.R
import app.tether.telecom.TestConnectionService
import app.tether.ui.DialerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone app's screens as a user works them: the messages list, a thread, the keypad and the tab badges. */
@RunWith(RobolectricTestRunner::class)
class PhoneScreensTest {
    private val rig = PhoneRig()
    private val app = rig.app

    @Test
    fun theListShowsAThreadWithItsUnreadCountAndOpeningItShowsItsTextsAndMarksThemRead() {
        val thread = app.sms.insertTest("+15550123", "Are you there?", 1).let { id ->
            app.sms.insertTest("+15550123", "Hello?", 1)
            rig.sms.db.rawQuery("SELECT thread_id FROM sms WHERE _id = $id", null).use { it.moveToFirst(); it.getLong(0) }
        }
        val list = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        val unread = app.resources.getQuantityString(R.plurals.pa_tab_unread, 2, app.getString(R.string.relio_messages), 2)
        rig.until("the thread and its count") { rig.texts(list.window.decorView).let { t ->
            unread in t && t.any { "Hello?" in it && app.getString(R.string.relio_unread) in it } } }

        val rows = find<ListView>(list.window.decorView)
        rows.performItemClick(null, rows.headerViewsCount, 0)
        val opened = shadowOf(list).nextStartedActivity
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, opened).setup().get()
        rig.until("the texts read") { rig.sms.db.rawQuery("SELECT COUNT(*) FROM sms WHERE read = 0", null)
            .use { it.moveToFirst(); it.getInt(0) } == 0 }
        assertTrue(rig.texts(screen.window.decorView).containsAll(listOf("Are you there?", "Hello?")))
        assertEquals(thread, opened.getLongExtra("com.example.relio.extra.THREAD", 0))
    }

    @Test
    fun aTextComposedToATypedNumberIsSent() {
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.compose(app, null, null))
            .setup().get()
        val (to, input) = all<EditText>(screen.window.decorView)
        to.setText("+15550177")
        input.setText("On my way")
        find<View>(screen.window.decorView) { it.contentDescription == app.getString(R.string.relio_send) }.performClick()
        val manager = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
        rig.until("a send") { manager.lastSentMultipartTextMessageParams != null }
        assertEquals(listOf("+15550177", "On my way"),
            manager.lastSentMultipartTextMessageParams.run { listOf(destinationAddress, parts.single()) })
        assertEquals("", input.text.toString())
    }

    @Test
    fun aNumberTypedOnTheKeypadIsDialledOnTheTestLine() {
        val dialer = Robolectric.buildActivity(DialerActivity::class.java).setup().get()
        val keys = dialer.window.decorView
        fun key(c: Char) = find<View>(keys) { v -> v.hasOnClickListeners() && v is ViewGroup &&
            (v.getChildAt(0) as? TextView)?.text == c.toString() }
        key('0').performLongClick()
        "10000000003".forEach { key(it).performClick() }
        assertTrue("+10000000003" in rig.texts(keys))
        find<View>(keys) { it.contentDescription == app.getString(R.string.relio_call) }.performClick()
        rig.until("the test line's call") { TestConnectionService.current?.address?.schemeSpecificPart == "+10000000003" }
    }

    @Test
    fun theCallsTabCountsAMissedCallUntilTheLogIsLookedAt() {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, android.content.ContentValues().apply {
            put(CallLog.Calls.NUMBER, "+15550123"); put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE)
            put(CallLog.Calls.DATE, System.currentTimeMillis()); put(CallLog.Calls.DURATION, 30)
        })
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        val dialer = Robolectric.buildActivity(DialerActivity::class.java).setup().get()
        // The log as it stood at the first look counts as seen.
        assertEquals(1L, PhoneState.get(app).seenThrough())
        app.callLog.insertTest("+10000000002")
        val missed = app.resources.getQuantityString(R.plurals.pa_tab_missed, 1, app.getString(R.string.mn_tab_calls), 1)
        rig.until("the badge") { missed in rig.texts(dialer.window.decorView) }

        find<View>(dialer.window.decorView) { it.contentDescription == missed }.performClick()
        rig.until("the badge cleared and the log seen") {
            missed !in rig.texts(dialer.window.decorView) && PhoneState.get(app).seenThrough() == 2L }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> all(v: View, ok: (T) -> Boolean = { true }): List<T> =
        views(v).filterIsInstance<T>().filter(ok)

    private inline fun <reified T : View> find(v: View, ok: (T) -> Boolean = { true }): T = all(v, ok).first()
}
