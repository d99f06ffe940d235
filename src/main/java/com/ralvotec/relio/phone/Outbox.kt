package com.ralvotec.relio.phone

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import app.tether.TetherApp

/**
 * Outgoing SMS: sends through [SmsManager], tracks every send's parts in an outbox row,
 * and files the outcome into the SMS provider and the delivery ledger.
 *
 * Nothing leaves without a row first; the OS's per-part callbacks then settle that row.
 */
class Outbox private constructor(private val app: TetherApp) {

    private val store get() = PhoneStore.get(app)

    /**
     * Hand [body] to Android's SmsManager for [address].
     *
     * [sub] picks the line (multi-SIM); null lets the app's SIM choice resolve one.
     * Returns Refusal.PERMISSION when SEND_SMS isn't granted. A body longer than one
     * segment is sent multipart, so every part reports its own sent and delivery result.
     *
     * [origin] is stored with the row and says where the text came from.
     */
    fun send(address: String, body: String, sub: Int?, origin: String = "android"): Result {
        val addr = address.trim()
        // The address is trimmed first, so an address of only whitespace counts as empty.
        if (addr.isEmpty() || body.isEmpty()) return Result(row = null, refusal = Refusal.EMPTY)

        // In demo mode the demo records the send and nothing goes out.
        PhoneDemo.active?.let { d ->
            d.sent(addr, body, sub)
            MessageSource.get(app).changedNow()
            // This demo row has id 0 and already counts as its single part sent; it is never
            // stored.
            return Result(
                OutboxRow(
                    0, "sample", AddressKeys.threadKey(addr), addr, body, sub ?: -1,
                    System.currentTimeMillis(), SendState.Progress(1, 1), null, false, origin, true,
                ),
            )
        }

        if (app.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return Result(row = null, refusal = Refusal.PERMISSION)
        }

        // The chosen SIM may have been removed.
        val lines = SimLines.read(app)
        // Only an explicitly chosen SIM is checked. A null sub falls through to the app's choice.
        if (sub != null && lines.none { it.sub == sub }) {
            return Result(row = null, refusal = Refusal.SIM_GONE)
        }

        // A failed resolve leaves subId null, and the default SmsManager is used.
        val subId = sub ?: runCatching { app.sims.resolveSub(null, forSms = true) }.getOrNull()
        val sms = manager(subId)
            ?: return Result(row = null, refusal = Refusal.ANDROID, detail = "no SmsManager")

        // A divideMessage failure and an empty part list are both reported as EMPTY.
        val parts = runCatching { sms.divideMessage(body) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return Result(row = null, refusal = Refusal.EMPTY)

        val created = System.currentTimeMillis()
        // The row is stored before the send so that a callback firing at once can find it by
        // token.
        val row = store.addOutbox(
            address = addr, body = body, sub = subId ?: -1, parts = parts.size,
            origin = origin, held = SmsRole.held(app), created = created,
        )
        try {
            // Every part gets both a sent and a delivery PendingIntent before anything is handed
            // to Android, so no part's outcome can arrive for a callback that doesn't exist yet.
            val sent = parts.indices.map { callback(row.token, SENT, it) }
            val delivered = parts.indices.map { callback(row.token, DELIVERED, it) }
            sms.sendMultipartTextMessage(addr, null, ArrayList(parts), ArrayList(sent), ArrayList(delivered))
        } catch (t: Throwable) {
            // A synchronous refusal marks the send failed right away.
            Log.w(TAG, "send refused by Android: ${t.javaClass.simpleName}")
            // A synchronous refusal is booked as part 0 failing with ERROR_REFUSED, which fails
            // the whole send.
            val failed = store.updateOutbox(row.id) { r ->
                r.copy(progress = SendState.onSent(r.progress, part = 0, ok = false, error = ERROR_REFUSED))
            }
            // writeOwn may file a provider row first, and ledger records nothing until one exists,
            // so this order matters.
            failed?.let { writeOwn(it); ledger(it.id) }
            return Result(failed, Refusal.ANDROID, detail = t.message ?: t.javaClass.simpleName)
        }
        return Result(row)
    }

    /**
     * Send one of this phone's own outgoing messages again, at most once per provider row.
     *
     * When the new send gets a row, the original outbox row is deleted if it never reached
     * the provider, and retired otherwise.
     */
    @Synchronized
    fun sendAgain(m: Msg, sub: Int?): Result {
        val original = m.outbox?.let(store::outbox)
        // The send points at an outbox row that no longer exists, so it was already resent or
        // discarded.
        if (m.outbox != null && original == null) return Result(row = null, refusal = Refusal.DONE)
        // A positive message id is preferred; otherwise the provider row the original outbox row
        // was linked to is used.
        val reported = m.id?.takeIf { it > 0 } ?: original?.providerId
        if (reported != null && store.isRetried(reported)) return Result(row = null, refusal = Refusal.DONE)

        val out = send(m.address, m.body, sub)
        if (out.row == null) return out

        // Marked only once the new send has a row, so a refused send can be tried again.
        if (reported != null) store.markRetried(reported)
        // A row that never reached the provider is removed outright; one that did is kept but
        // retired so it stops showing as open.
        original?.let { if (it.providerId == null) store.deleteOutbox(it.id) else store.updateOutbox(it.id) { r -> r.copy(retried = true) } }
        return out
    }

    /** Provider ids that have already been sent again. */
    fun retried(): Set<Long> = store.retried()

    /** Delete an outbox row that never reached the provider. */
    fun discard(outbox: Long) {
        val row = store.outbox(outbox) ?: return
        if (row.providerId == null) store.deleteOutbox(outbox)
    }

    class Result(val row: OutboxRow?, val refusal: Refusal? = null, val detail: String? = null)

    enum class Refusal { EMPTY, PERMISSION, SIM_GONE, ANDROID, DONE }

    private fun manager(subId: Int?): SmsManager? = runCatching {
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            app.getSystemService(SmsManager::class.java)!!
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }
        // A negative id, such as the -1 stored for "no SIM", means the default manager.
        if (subId != null && subId >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) base.createForSubscriptionId(subId)
            else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subId)
        } else {
            base
        }
    }.getOrNull()

    /**
     * One PendingIntent per part and per kind; the data URI (kind, token, part) keeps
     * them distinct so no two parts share a callback.
     */
    private fun callback(token: String, authority: String, part: Int): PendingIntent {
        val intent = Intent(app, OutboxReceiver::class.java)
            .setAction("com.example.relio.SMS_$authority")
            .setData(
                android.net.Uri.Builder()
                    .scheme(SCHEME).authority(authority)
                    .appendPath(token).appendPath(part.toString())
                    .build(),
            )
        // Android adds the sent row's uri and the status report's pdu to the intent, so it must be
        // mutable; from Android S on the flag must be given.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Every callback uses request code 0, so only the data URI (kind, token, part) keeps their
        // PendingIntents apart. FLAG_UPDATE_CURRENT refreshes an identical one rather than
        // creating a second.
        return PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutable)
    }

    /** Handles a sent or delivery callback for one part of an Android send. */
    fun onCallback(intent: Intent, resultCode: Int) {
        val uri = intent.data ?: return
        if (uri.scheme != SCHEME) return
        val segments = uri.pathSegments
        // Only URIs of the form token/part are accepted. Anything else is silently ignored.
        if (segments.size != 2) return
        val part = segments[1].toIntOrNull() ?: return
        val row = store.outboxByToken(segments[0]) ?: return

        store.updateOutbox(row.id) { r ->
            when (uri.authority) {
                SENT -> {
                    val ok = resultCode == Activity.RESULT_OK
                    val settled = r.copy(
                        progress = SendState.onSent(r.progress, part, ok, if (ok) 0 else resultCode),
                    )
                    // Only a send without a provider row yet looks one up.
                    val providerId = if (settled.providerId == null) {
                        // The row found here is only trusted if its body and address match this
                        // send.
                        platformRow(intent.getStringExtra("uri"), r)
                    } else null
                    if (providerId != null) settled.copy(providerId = providerId) else settled
                }
                DELIVERED -> reported(r, DeliveryReport.read(intent), part)
                else -> r
            }
        }?.also { out -> writeOwn(out); ledger(out.id); runCatching { app.hub.pollSms() } }
    }

    // -------------------------------------------------------------- link sends

    private fun reported(r: OutboxRow, read: DeliveryReport.Read, part: Int): OutboxRow {
        val progress = SendState.onReport(r.progress, read.report, part)
        // reportAt and reportCode are stamped only when delivered or delivery-failed first turns
        // true. Repeated reports update progress but keep the first verdict's time.
        val newVerdict = progress.delivered && !r.progress.delivered ||
            progress.deliveryFailed && !r.progress.deliveryFailed
        return if (newVerdict) {
            r.copy(progress = progress, reportAt = System.currentTimeMillis(), reportCode = read.code)
        } else {
            r.copy(progress = progress)
        }
    }

    /** Opens the outbox row for a link send and returns its token, or null when it couldn't be stored. */
    fun beginLinkSend(to: String, body: String, subId: Int, parts: Int, ref: String? = null): String? =
        runCatching {
            store.addOutbox(
                address = to, body = body, sub = subId, parts = parts, origin = "link",
                held = SmsRole.held(app), created = System.currentTimeMillis(), ref = DeliveryLedger.validRef(ref),
            ).token
        }.getOrNull()

    /** Marks a link send as refused when it never reached Android. */
    fun failLinkSend(token: String?) {
        if (token == null) return
        val row = store.outboxByToken(token) ?: return
        val failed = store.updateOutbox(row.id) { r ->
            r.copy(progress = SendState.onSent(r.progress, part = 0, ok = false, error = ERROR_REFUSED))
        }
        if (failed != null) writeOwn(failed)
        // The ledger runs even when the update yielded no row. It reads the row again and stops
        // without a provider id.
        ledger(row.id)
    }

    /**
     * A link send segment was handed to the platform, or reported delivered; [read]
     * replaces the report read from the intent when given.
     *
     * Once a report arrives or every part has settled, a link send still without a
     * provider row looks for one among the phone's own messages.
     */
    fun onLinkCallback(intent: Intent, resultCode: Int, read: DeliveryReport.Read? = null) {
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return
        // A missing part extra arrives as -1.
        val part = intent.getIntExtra("part", -1)
        val delivered = intent.action == "app.tether.SMS_delivered"
        val row = store.outboxByToken(token) ?: return
        store.updateOutbox(row.id) { r ->
            val updated = if (delivered) {
                reported(r, read ?: DeliveryReport.read(intent), part)
            } else {
                r.copy(progress = SendState.onSent(r.progress, part, resultCode == Activity.RESULT_OK, if (resultCode == Activity.RESULT_OK) 0 else resultCode))
            }
            // Only a sent callback for a send that doesn't own its provider row looks one up
            // through the callback's URI.
            val fromSent = if (
                updated.providerId == null && !updated.ownRow && !delivered
            ) {
                platformRow(intent.getStringExtra("uri"), updated)
            } else {
                null
            }
            if (fromSent != null) updated.copy(providerId = fromSent) else updated
        }?.also { out ->
            writeOwn(out)
            // When the URI gave nothing, a report or a fully settled send falls back to searching
            // recent outgoing texts.
            if (
                !out.ownRow && out.providerId == null &&
                (delivered || out.progress.allSent || out.progress.failed)
            ) {
                linkProvider(out.id)
            }
            ledger(out.id)
        }
    }

    /** Records the row's delivery state in the SMS delivery ledger once it has a provider row. */
    private fun ledger(id: Long) {
        val row = store.outbox(id) ?: return
        val providerId = row.providerId ?: return
        // The second argument flags a send that was given up with ERROR_UNKNOWN. A null state
        // records nothing.
        val state = SendState.ledgerState(row.progress, row.progress.failed && row.progress.error == ERROR_UNKNOWN) ?: return
        // Delivery verdicts carry the time of the report. Other states carry the current time.
        val at = if (state == "delivered" || state == "undelivered") row.reportAt ?: System.currentTimeMillis() else System.currentTimeMillis()
        runCatching {
            SmsDelivery.ledger(app).record(
                providerId, row.ref, state, at, if (state == "sent") null else row.reportCode,
            )
        }.onFailure { Log.w(TAG, "delivery not recorded: ${it.javaClass.simpleName}") }
    }

    /**
     * Read the sent-box row named by the callback's URI.
     *
     * Its id is returned only when the row is outgoing and holds this send's body and
     * address; anything else, including an unreadable provider, yields null.
     */
    private fun platformRow(supplied: String?, row: OutboxRow): Long? {
        // Over-long or unparsable strings are rejected before any query is made.
        val uri = supplied
            ?.takeIf { it.length <= 150 }
            ?.let { runCatching { Uri.parse(it) }.getOrNull() }
            ?: return null
        if (uri.scheme != "content" || uri.authority != "sms" || uri.query != null) return null
        val path = uri.pathSegments
        // Either a bare id, or a known outgoing box followed by an id, such as sent/42.
        if (
            path.isEmpty() ||
            path.size > 2 ||
            (path.size == 2 && path[0] !in setOf("sent", "failed", "outbox", "queued"))
        ) {
            return null
        }
        val stableId = path.last().toLongOrNull()?.takeIf { it > 0 } ?: return null
        return try {
            app.contentResolver.query(
                ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, stableId),
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.TYPE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst() || cursor.getInt(2) == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                    // Inbox rows are never linked as a send's provider row.
                    null
                } else if (cursor.getString(1) != row.body) {
                    null
                } else if (AddressKeys.same(cursor.getString(0) ?: "", row.address)) {
                    stableId
                } else {
                    null
                }
            }
        } catch (e: RuntimeException) {
            null
        }
    }

    /**
     * File the send into the provider as this phone's own outgoing text, or update the
     * row it already filed. Only rows that own their provider row are written.
     *
     * Synchronized: callbacks of one send can settle in any order, and two writers must
     * never both insert.
     */
    @Synchronized
    private fun writeOwn(row: OutboxRow) {
        val r = store.outbox(row.id) ?: return
        if (!r.ownRow) return
        val boxType = SendState.providerBox(r.progress)
        val providerId = r.providerId
        if (providerId == null) {
            // Nothing to update, so a settlement that has no verdict is not a write.
            if (boxType == null) return
            val values = ContentValues().apply {
                put(Telephony.Sms.ADDRESS, r.address)
                put(Telephony.Sms.BODY, r.body)
                put(Telephony.Sms.TYPE, boxType)
                put(Telephony.Sms.DATE, r.created)
                put(Telephony.Sms.READ, 1)
                put(Telephony.Sms.SEEN, 1)
                put(Telephony.Sms.STATUS, SendState.providerStatus(r.progress))
                put(Telephony.Sms.ERROR_CODE, if (r.progress.failed) r.progress.error else 0)
                // DATE_SENT is set only once every part has been reported sent.
                if (r.progress.allSent) put(Telephony.Sms.DATE_SENT, System.currentTimeMillis())
                if (r.sub >= 0) put(Telephony.Sms.SUBSCRIPTION_ID, r.sub)
            }
            val inserted = try {
                // The new row's id is the last segment of the returned URI. A null URI or a
                // non-numeric segment leaves the send unfiled.
                app.contentResolver.insert(Telephony.Sms.CONTENT_URI, values)?.lastPathSegment?.toLongOrNull()
            } catch (e: RuntimeException) {
                Log.w(TAG, "sent text not written: ${e.javaClass.simpleName}")
                null
            }
            // Storing the id makes later calls take the update path. With @Synchronized this means
            // only one insert per send.
            if (inserted != null) store.updateOutbox(r.id) { it.copy(providerId = inserted) }
            return
        }

        // Already filed: only its box and status move.
        val values = ContentValues().apply {
            boxType?.let { put(Telephony.Sms.TYPE, it) }
            // STATUS_NONE is never written, so an already-filed status isn't reset.
            SendState.providerStatus(r.progress).takeIf { it != Telephony.TextBasedSmsColumns.STATUS_NONE }
                ?.let { put(Telephony.Sms.STATUS, it) }
        }
        // Nothing changed, so the provider isn't touched.
        if (values.size() == 0) return
        try {
            app.contentResolver.update(
                ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, providerId), values, null, null,
            )
        } catch (e: RuntimeException) {
            Log.w(TAG, "sent text not updated: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Find a link send's provider row among recent outgoing texts and link it.
     */
    private fun linkProvider(id: Long) {
        val r = store.outbox(id) ?: return
        if (r.ownRow || r.providerId != null) return
        // Rows already linked to another send are skipped.
        val claimed = store.outboxProviderIds()
        val found = try {
            app.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE),
                "${Telephony.Sms.DATE} >= ? AND ${Telephony.Sms.TYPE} != ${Telephony.Sms.MESSAGE_TYPE_INBOX}",
                arrayOf((r.created - 5000).toString()),
                "${Telephony.Sms.DATE} ASC LIMIT 50",
            )?.use { c ->
                while (c.moveToNext()) {
                    // A provider row already linked to another outbox row is never claimed twice.
                    if (c.getLong(0) in claimed) continue
                    if (
                        SendState.sameText(
                            r.address,
                            r.body,
                            r.created,
                            c.getString(1).orEmpty(),
                            c.getString(2).orEmpty(),
                            c.getLong(3),
                            c.getInt(4),
                        )
                    ) return@use c.getLong(0)
                }
                null
            }
        } catch (e: RuntimeException) {
            null
        } ?: return
        // providerId is checked again inside the update, so a link made meanwhile by another path
        // is kept.
        store.updateOutbox(id) { cur -> if (cur.providerId == null) cur.copy(providerId = found) else cur }
    }

    /** The open sends of thread [key], link sends excepted. */
    fun pending(key: String): List<Pending> =
        store.outboxFor(key).filter { it.origin != "link" }.map { it.pending() }

    private fun OutboxRow.pending(): Pending = Pending(
        id, address, body, sub.takeIf { it >= 0 }, created,
        state, providerId, progress.failed && progress.error == ERROR_UNKNOWN,
        progress.failed && progress.error == ERROR_REFUSED, ownRow,
    )

    // ---------------------------------------------------------- reconciliation

    /**
     * Link [links] (outbox id → provider row) where a row has none yet, and retire any
     * open send [OutboxMerge] reports done.
     */
    fun settle(links: Map<Long, Long>, now: Long = System.currentTimeMillis()) {
        for ((id, provider) in links) {
            val row = store.updateOutbox(id) { r ->
                if (r.providerId == null && !r.ownRow) r.copy(providerId = provider) else r
            }
            // Recorded only when this link took. A row that already had a different provider id is
            // left alone.
            if (row?.providerId == provider) ledger(id)
        }
        for (r in store.outboxOpen()) {
            if (OutboxMerge.done(r.pending(), now)) {
                store.updateOutbox(r.id) { it.copy(retried = true) }
            }
        }
    }

    /**
     * Upkeep: link provider rows for link sends, settle sends stuck at "sending" for over
     * ten minutes, retire settled link sends after a day and prune rows older than a week.
     */
    fun tidy(now: Long = System.currentTimeMillis()) {
        for (r in store.outboxOpen()) {
            if (r.origin == "link" && !r.ownRow && r.providerId == null) {
                linkProvider(r.id)
                ledger(r.id)
            }
            val live = store.outbox(r.id) ?: continue

            // 600,000 ms is ten minutes.
            if (live.state == "sending" && now - live.created > 600_000L) {
                when {
                    // A link send that already has its provider row is retired, not failed.
                    !live.ownRow && live.providerId != null ->
                        store.updateOutbox(live.id) { it.copy(retried = true) }
                    else -> {
                        val gave = store.updateOutbox(live.id) { r ->
                            r.copy(progress = SendState.onSent(r.progress, part = 0, ok = false, error = ERROR_UNKNOWN))
                        }
                        gave?.let(::writeOwn)
                    }
                }
                continue
            }
            // Settled link sends retire after a day.
            if (
                live.origin == "link" && live.state != "sending" &&
                now - live.created > 86_400_000L
            ) {
                store.updateOutbox(live.id) { it.copy(retried = true) }
            }
        }
        // Rows older than a week are dropped.
        store.pruneOutbox(now - 604_800_000L)
        runCatching { SmsDelivery.ledger(app).prune(now) }
    }

    /** Keys of threads with a failed Android send that has no provider row. */
    fun failedKeys(): Set<String> = store.outboxOpen()
        .filter { it.state == "failed" && it.providerId == null && it.origin != "link" }
        .map { it.key }.toSet()

    companion object {
        private const val TAG = "RelioPhone"

        const val SENT = "sent"
        const val DELIVERED = "delivered"
        // These are local error codes. ERROR_REFUSED marks a send Android refused outright.
        // ERROR_UNKNOWN marks a send given up after staying at "sending" too long.
        const val ERROR_REFUSED = -1000
        const val ERROR_UNKNOWN = -1001

        const val EXTRA_TOKEN = "relio_outbox"
        const val SCHEME = "relio-sms"

        @Volatile private var instance: Outbox? = null

        // Double-checked creation through the volatile field. tidy runs once, when the instance is
        // first built.
        fun get(ctx: Context): Outbox = instance ?: synchronized(this) {
            instance ?: Outbox((ctx.applicationContext as TetherApp))
                .also { o -> instance = o; PhoneState.run { o.tidy() } }
        }
    }
}
