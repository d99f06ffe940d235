package com.ralvotec.relio.phone

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import android.util.Log
import java.net.URLDecoder

/**
 * The store duties that come with being the phone's default messaging app, plus parsing of `sms:` links.
 *
 * [store] and [thread] are the only members that touch a ContentResolver.
 */
object SmsRoleDuties {

    private const val TAG = "RelioPhone"

    /**
     * The subscription an incoming broadcast was tagged with, or null when it carried no usable one.
     */
    fun subOf(intent: Intent): Int? {
        for (key in listOf("android.telephony.extra.SUBSCRIPTION_INDEX", "subscription")) {
            val id = intent.getIntExtra(key, -1)
            // -1 is the absent-extra default; other negatives and Int.MAX_VALUE are rejected too,
            // and the next key is tried.
            if (id != -1 && id >= 0 && id != Int.MAX_VALUE) return id
        }
        return null
    }

    /**
     * Writes a received text into the inbox and returns its row id, or null when it couldn't be stored.
     *
     * @param sub the Android subscription id the arrival was tagged with, null where it carried none.
     */
    fun store(ctx: Context, sms: IncomingSms, sub: Int?, now: Long = System.currentTimeMillis()): Long? {
        val values = ContentValues().apply {
            put(Telephony.Sms.ADDRESS, sms.address)
            put(Telephony.Sms.BODY, sms.body)
            // DATE is when this device stored it; DATE_SENT is the sender's own timestamp.
            put(Telephony.Sms.DATE, now)
            put(Telephony.Sms.DATE_SENT, sms.sentAt)
            // A new arrival starts unread and unseen.
            put(Telephony.Sms.READ, 0)
            put(Telephony.Sms.SEEN, 0)
            put(Telephony.Sms.PROTOCOL, sms.protocol)
            put(Telephony.Sms.REPLY_PATH_PRESENT, if (sms.replyPath) 1 else 0)
            // Optional columns are left out entirely when null rather than written as null.
            sms.serviceCenter?.let { put(Telephony.Sms.SERVICE_CENTER, it) }
            sms.subject?.let { put(Telephony.Sms.SUBJECT, it) }
            sub?.let { put(Telephony.Sms.SUBSCRIPTION_ID, it) }
        }
        return try {
            if (sms.replace) {
                // A replacing arrival overwrites the newest inbox row of the same origin and protocol
                // rather than stacking a second row.
                val existing = ctx.contentResolver.query(
                    Telephony.Sms.Inbox.CONTENT_URI, arrayOf(Telephony.Sms._ID),
                    "${Telephony.Sms.ADDRESS} = ? AND ${Telephony.Sms.PROTOCOL} = ?",
                    arrayOf(sms.address, sms.protocol.toString()),
                    "${Telephony.Sms.DATE} DESC LIMIT 1",
                )?.use { if (it.moveToFirst()) it.getLong(0) else null }
                // Only a write that landed counts as replaced; otherwise fall through to a fresh insert.
                if (existing != null && ctx.contentResolver.update(
                        ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, existing), values, null, null,
                    ) == 1
                ) return existing
            }
            // The new row id is the last segment of the returned Uri; a null Uri or non-numeric
            // segment yields null.
            ctx.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
                ?.lastPathSegment?.toLongOrNull()
        } catch (e: RuntimeException) {
            // Only the exception class is logged, never the address or body.
            Log.w(TAG, "received text not stored: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Waits between store attempts. */
    private val RETRY_MS = longArrayOf(400L, 1200L)

    /**
     * Run [store], retrying after each wait in [RETRY_MS] while it yields null. Persistent failure yields null.
     */
    fun keep(store: () -> Long?, sleep: (Long) -> Unit): Long? {
        // With waits of 400 and 1200 ms, store runs at most three times, about 1.6 s of sleeping,
        // with no sleep after the last try.
        for (backoff in RETRY_MS) {
            store()?.let { return it }
            sleep(backoff)
        }
        return store()
    }

    /**
     * 0 stands for an unknown thread: missing row, unreadable cursor or a failed query.
     */
    fun thread(ctx: Context, row: Long): Long = runCatching {
        ctx.contentResolver.query(
            ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, row),
            arrayOf(Telephony.Sms.THREAD_ID), null, null, null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    }.getOrDefault(0L)

    /**
     * Destination and body out of an `sms:` / `smsto:` / `mms:` link. One address or a `;`- or `,`-separated
     * list, and the draft through the `sms_body` extra, EXTRA_TEXT, or the link's `body` query. An empty
     * body comes back as null.
     */
    fun link(data: Uri?, extras: Bundle?): Pair<List<String>, String?> {
        // No Uri means an empty part, hence no recipients and no link body.
        val (addresses, inUrl) = linkParts(data?.encodedSchemeSpecificPart ?: "")
        // The `sms_body` extra wins over EXTRA_TEXT, which wins over the link's own body.
        val body = extras?.getString("sms_body")
            ?: extras?.getCharSequence(Intent.EXTRA_TEXT)?.toString()
            ?: inUrl
        return addresses to body?.ifEmpty { null }
    }

    /**
     * The Uri-free half of [link], so it runs under the plain JVM. Takes the scheme-specific part and returns
     * the recipients and the decoded draft.
     */
    fun linkParts(encoded: String): Pair<List<String>, String?> {
        fun decode(s: String) =
            // A bare + belongs to the number; URLDecoder would turn it into a space.
            runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

        // For "+1555,%20+1666?body=hi" the recipients are "+1555" and "+1666" (the decoded space
        // is trimmed), and the body is "hi".
        val addresses = encoded.substringBefore('?')
            .split(',', ';').map(::decode).map(String::trim).filter(String::isNotEmpty)
        // Hand-split rather than android.net.Uri, which is platform code.
        val body = encoded.substringAfter('?', "")
            .split('&')
            .find { it.startsWith("body=", ignoreCase = true) }
            ?.substringAfter('=')?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        return addresses to body?.ifEmpty { null }
    }
}
