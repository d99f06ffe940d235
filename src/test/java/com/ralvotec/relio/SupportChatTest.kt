package com.ralvotec.relio

import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SupportChatRelay

/** The support chat through the relay, as SupportActivity's mailbox carries it. */
@RunWith(RobolectricTestRunner::class)
class SupportChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var relay: SupportChatRelay

    @Before
    fun start() {
        relay = SupportChatRelay()
        HttpsURLConnection.setDefaultSSLSocketFactory(relay.trust().socketFactory)
    }

    @After
    fun stop() = relay.close()

    // SupportPages keeps them in relio.db, which joins the build with TetherApp.
    private val pages = object : SupportMailbox.Pages {
        val kept = HashMap<String, String>()
        override fun get(room: String, cursor: Long) = kept["$room/$cursor"]
        override fun put(room: String, cursor: Long, page: String) { kept["$room/$cursor"] = page }
    }

    @Test
    fun aMessageSentIsAnsweredByTheDesk() {
        val state = RelioSupport.state(app)
        val mailbox = SupportMailbox(state, pages, RelioSupport.base)
        mailbox.send("  The call sound stops after a minute  ")
        val room = state.credentials().room
        assertEquals(listOf("customer" to "The call sound stops after a minute"), relay.messages(room).map { it.author to it.body })
        assertEquals("", state.draft())

        relay.answer(room, "Which phone is it on?")
        val page = mailbox.fetch(SupportMailbox.LATEST)!!.getJSONArray("messages")
        assertEquals(2, page.length())
        assertEquals("support", page.getJSONObject(1).getString("author"))
        assertEquals("Which phone is it on?", page.getJSONObject(1).getString("body"))
        assertEquals(page.length(), mailbox.cached(SupportMailbox.LATEST)!!.getJSONArray("messages").length())
    }
}
