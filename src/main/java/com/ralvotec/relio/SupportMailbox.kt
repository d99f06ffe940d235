/*
 * Reads and sends a support room's messages through a relay. fetch validates each response with
 * checkPage before caching it under its cursor, and cached parses that stored copy. send records
 * an attempt in SupportState first and marks it sent only when the relay echoes the same id.
 */
package com.ralvotec.relio

import java.io.IOException
import java.security.GeneralSecurityException

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/** The customer's support mailbox: a page must pass its bounds checks
 * before it reaches the cache, and a sent message counts only once the
 * relay confirms its id. */
class SupportMailbox(
    private val state: SupportState,
    private val pages: Pages,
    private val base: String,
) {
    interface Pages {
        fun get(room: String, cursor: Long): String?
        fun put(room: String, cursor: Long, page: String)
    }

    val started get() = state.started

    @Throws(GeneralSecurityException::class, JSONException::class)
    fun cached(before: Long) =
        pages.get(state.credentials().room, before)?.let(::JSONObject)

    @Throws(IOException::class, GeneralSecurityException::class, JSONException::class)
    fun fetch(before: Long): JSONObject? {
        val credentials = state.credentials()
        // Without started credentials there is no room, so null is returned instead of making a
        // request.
        if (!credentials.started) return null
        val body = JSONObject().put("room", credentials.room)
        // LATEST means the newest page and sends no before bound; any other cursor is sent, and
        // checkPage then requires every seq to be below it.
        if (before != LATEST) body.put("before", before)
        val response = JSONObject(credentials.relay(base).request(false, body.toString()))
        checkPage(response, before)
        try { pages.put(credentials.room, before, response.toString()) } catch (_: Throwable) {}
        return response
    }

    fun draft() = state.draft()
    fun save(body: String) = state.saveDraft(body)

    @Throws(IOException::class, GeneralSecurityException::class, JSONException::class)
    fun send(entered: String) {
        val body = entered.trim()
        // Length is counted on the trimmed text in UTF-8 bytes, so 4096 ASCII characters pass, but
        // 1366 three-byte characters (4098 bytes) fail.
        require(body.isNotEmpty() && body.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "invalid_length" }
        val credentials = state.credentials()
        val id = state.attempt(entered, body)
        val request = JSONObject().put("room", credentials.room).put("id", id).put("body", body)
        val response = try {
            JSONObject(credentials.relay(base).request(true, request.toString()))
        } catch (rejected: SupportRelay.Status) {
            // On 409 the attempt is dropped before rethrowing; any other failure leaves it
            // recorded.
            if (rejected.code == 409) state.dropAttempt(id)
            throw rejected
        }
        if (response.optString("id") != id) throw java.io.IOException("Unconfirmed support message")
        state.sent(entered, id)
    }

    companion object {
        const val MAX_BYTES = 4096
        const val PAGE = 50
        const val LATEST = Long.MAX_VALUE

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun checkPage(page: JSONObject, before: Long) {
            val messages = page.getJSONArray("messages")
            // A page holds at most PAGE messages, and a page that claims more must hold at least
            // one.
            if (messages.length() > PAGE ||
                (page.getBoolean("more") && messages.length() == 0)) throw java.io.IOException("Invalid support page")
            var previous = 0L
            for (i in 0 until messages.length()) {
                val item = messages.getJSONObject(i)
                val author = item.getString("author"); val seq = item.getLong("seq")
                val created = item.getLong("created")
                // Seqs must strictly rise and stay below before: with before 100, seqs 3, 7, 99
                // pass, while 7, 7 or 100 fail. created must lie in 0..30_000_000_000, and author
                // must be customer or support.
                if (seq <= previous || seq >= before || created !in 0L..30_000_000_000L ||
                    item.getString("body").toByteArray(Charsets.UTF_8).size > MAX_BYTES ||
                    (author != "customer" && author != "support")) throw java.io.IOException("Invalid support message")
                previous = seq
            }
        }
    }
}
