package com.ralvotec.relio.phone

import android.provider.Telephony
import org.json.JSONObject

/** Turns provider rows into conversations and messages. Pure: no Context, no IO. */
object MessageFold {

    /**
     * The threads table's rows with each thread's unread dates and newest text merged in: the SIM
     * it came on, and whether it went out or failed when it is the thread's newest message. A row
     * whose recipients didn't resolve takes the newest text's address.
     */
    fun merge(threads: List<Conversation>, newest: Map<Long, SmsRow>, unread: Map<Long, List<Long>>): List<Conversation> =
        threads.map { c ->
            val n = newest[c.thread]
            // An MMS newer than the newest text leaves the direction and failure unknown.
            val latest = n != null && n.date >= c.date
            val named = if (c.recipients.isEmpty() && n != null && n.address.isNotEmpty())
                c.copy(address = n.address, recipients = listOf(n.address)) else c
            named.copy(
                unreadDates = unread[c.thread].orEmpty(),
                sub = n?.sub,
                lastOutgoing = latest && n!!.type != Telephony.Sms.MESSAGE_TYPE_INBOX,
                failed = latest && n!!.type == Telephony.Sms.MESSAGE_TYPE_FAILED,
            )
        }

    /** Conversations folded from texts given newest first: one per thread, drafts left out. */
    fun fromRows(rows: List<SmsRow>): List<Conversation> =
        rows.filter { it.type != Telephony.Sms.MESSAGE_TYPE_DRAFT }
            .groupBy { it.thread }
            .map { (thread, texts) ->
                val n = texts.first()
                Conversation(
                    thread = thread, address = n.address, date = n.date, snippet = PhoneText.snippet(n.body),
                    unreadDates = texts.filter { !it.read && it.type == Telephony.Sms.MESSAGE_TYPE_INBOX }.map { it.date },
                    sub = n.sub,
                    lastOutgoing = n.type != Telephony.Sms.MESSAGE_TYPE_INBOX,
                    failed = n.type == Telephony.Sms.MESSAGE_TYPE_FAILED,
                )
            }

    /** The numbers of a thread's space-separated canonical address ids; ids not in [canonical] are left out. */
    fun recipients(stored: String?, canonical: Map<Long, String>): List<String> =
        stored.orEmpty().split(' ').mapNotNull { it.toLongOrNull()?.let(canonical::get) }

    /** One MMS as [com.ralvotec.relio.RelioMms.item] describes it. */
    fun mms(item: JSONObject): Msg {
        val parts = item.optJSONArray("parts")
        val members = item.optJSONArray("members")
        return Msg(
            id = item.getLong("id"),
            thread = item.optLong("thread"),
            address = item.optString("addr"),
            body = item.optString("text"),
            date = item.optLong("date"),
            box = item.optInt("box", Msg.BOX_INBOX),
            read = item.optBoolean("read"),
            sub = if (item.has("sub")) item.getInt("sub") else null,
            mms = MmsInfo(
                parts = List(parts?.length() ?: 0) { i ->
                    parts!!.getJSONObject(i).let { p ->
                        MsgPart(p.getLong("id"), p.optString("ct"), if (p.has("name")) p.getString("name") else null)
                    }
                },
                subject = if (item.has("subj")) item.getString("subj") else null,
                downloaded = item.optBoolean("dl", true),
                group = item.optBoolean("group"),
                members = List(members?.length() ?: 0) { members!!.getString(it) },
                from = if (item.has("from")) item.getString("from") else null,
            ),
        )
    }
}
