package com.ralvotec.relio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.tether.R
import app.tether.StandInTrust
import app.tether.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SupportChatRelay

/** The support chat on SupportActivity, carried by the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupportChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var relay: SupportChatRelay
    private lateinit var trust: StandInTrust

    @Before
    fun start() {
        relay = SupportChatRelay()
        trust = StandInTrust(relay)
    }

    @After
    fun stop() {
        trust.close()
        relay.close()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun Activity.tap(label: Int) =
        views(window.decorView).first { it is Button && it.text.toString() == getString(label) }.performClick()

    @Test
    fun aMessageSentFromTheScreenIsAnsweredByTheDesk() {
        val a = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        val editor = views(a.window.decorView).filterIsInstance<EditText>().single()
        editor.setText("  The call sound stops after a minute  ")
        a.tap(R.string.relio_send)
        until { "The call sound stops after a minute" in a.texts() }
        val room = RelioSupport.state(app).credentials().room
        assertEquals(listOf("customer" to "The call sound stops after a minute"), relay.messages(room).map { it.author to it.body })
        assertEquals("", editor.text.toString())

        relay.answer(room, "Which phone is it on?")
        a.tap(R.string.relio_refresh)
        until { "Which phone is it on?" in a.texts() }
    }
}
