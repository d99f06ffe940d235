package com.ralvotec.relio.phone

import android.content.Context
import app.tether.TetherApp
import com.ralvotec.relio.settings.RelioTabBar

/**
 * The tab bar's counts: unread texts on Messages and unseen missed calls on Calls, the same on every
 * attached bar. While a bar is attached the counts are read again whenever the messages, the call
 * log or the phone's marks change; a screen that has just read one hands it in through [set].
 * Main thread only.
 */
class PhoneBadges private constructor(private val app: TetherApp) {

    private val bars = ArrayList<RelioTabBar>()
    private var messages = 0
    private var missed = 0
    /** A count read before a newer one started is dropped. */
    private var ticket = 0
    private val reload: () -> Unit = { count() }

    fun attach(bar: RelioTabBar) {
        if (bar in bars) return
        bars += bar
        show(bar)
        // The sources are watched only while some bar shows the counts.
        if (bars.size == 1) {
            MessageSource.get(app).addListener(reload)
            CallSource.get(app).addListener(reload)
            PhoneState.get(app).addListener(reload)
        }
        count()
    }

    /** Detaching a bar that is not attached does nothing. */
    fun detach(bar: RelioTabBar) {
        if (!bars.remove(bar)) return
        if (bars.isEmpty()) {
            MessageSource.get(app).removeListener(reload)
            CallSource.get(app).removeListener(reload)
            PhoneState.get(app).removeListener(reload)
        }
    }

    /** Counts a screen has just read; a null one stays as it was. */
    fun set(messages: Int? = null, missedUnseen: Int? = null) {
        messages?.let { this.messages = it }
        missedUnseen?.let { missed = it }
        bars.forEach(::show)
    }

    private fun show(bar: RelioTabBar) {
        bar.badge(RelioTabBar.Tab.MESSAGES, messages)
        bar.badge(RelioTabBar.Tab.CALLS, missed)
    }

    /** Both counts, read off the main thread. */
    private fun count() {
        val t = ++ticket
        PhoneState.load({ unreadTexts() to unseenMissed() }) { (texts, calls) ->
            if (t == ticket) set(texts, calls)
        }
    }

    /** The Messages badge, as the list counts it; 0 when the texts can't be read. */
    private fun unreadTexts(): Int {
        val all = MessageSource.get(app).conversations() ?: return 0
        return Conversations.badge(Conversations.rows(all, PhoneState.get(app).marks()))
    }

    /** Missed calls since the log was last looked at, less hidden and blocked ones. */
    private fun unseenMissed(): Int {
        val state = PhoneState.get(app)
        val calls = CallSource.get(app).calls(CALLS) ?: return 0
        return CallRows.unseenMissed(calls, state.seenThrough(), state.hiddenCalls(), state::isBlocked)
    }

    companion object {
        /** The newest calls searched for unseen missed ones, as many as the Calls tab's first page. */
        private const val CALLS = 300

        @Volatile private var instance: PhoneBadges? = null

        fun get(ctx: Context): PhoneBadges = instance ?: synchronized(this) {
            instance ?: PhoneBadges(ctx.applicationContext as TetherApp).also { instance = it }
        }
    }
}
