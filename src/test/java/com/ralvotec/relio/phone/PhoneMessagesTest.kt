package com.ralvotec.relio.phone

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import app.tether.R
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.SendReq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The default messaging app's duties as Android hands them over: texts in and out, MMS, quick replies. */
@RunWith(RobolectricTestRunner::class)
class PhoneMessagesTest {
    private val rig = PhoneRig()
    private val app = rig.app
    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun aDeliveredTextIsStoredNotifiedAndMarkedReadFromItsNotice() {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClassName(app, SmsDeliverReceiver::class.java.name)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("+15550123", "Hello there")))
            .putExtra("format", "3gpp").putExtra("subscription", 1))
        rig.until("a notice") { notices.allNotifications.isNotEmpty() }
        val (thread, body, read, sub) = row("SELECT thread_id, body, read, sub_id FROM sms WHERE type = 1")
        assertEquals(listOf("Hello there", "0", "1"), listOf(body, read, sub))
        val n = notices.getNotification(NoticePlan.id(thread.toLong()))
        assertEquals("Hello there", n.extras.getCharSequence("android.text").toString())
        assertEquals(listOf(app.getString(R.string.pa_reply), app.getString(R.string.pa_mark_read)), n.actions.map { it.title })

        n.actions[1].actionIntent.send()
        rig.until("the notice gone") { notices.getNotification(NoticePlan.id(thread.toLong())) == null }
        assertEquals("1", row("SELECT read FROM sms")[0])
    }

    @Test
    fun aSentTextFollowsItsSentAndDeliveredReportsIntoTheProviderAndTheLedger() {
        val body = "x".repeat(200)
        val row = Outbox.get(app).send("+15550123", body, 1).row!!
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentMultipartTextMessageParams
        assertEquals(listOf("+15550123", body), listOf(sent.destinationAddress, sent.parts.joinToString("")))
        val store = PhoneStore.get(app)
        sent.sentIntents.forEach { it.send(app, Activity.RESULT_OK, null) }
        rig.until("sent and filed") { store.outbox(row.id)!!.run { state == "sent" && providerId != null } }
        val provider = store.outbox(row.id)!!.providerId!!
        assertEquals(listOf(body, "2"), row("SELECT body, type FROM sms WHERE _id = $provider"))
        // The network's status report comes with the last part's delivery intent.
        sent.deliveryIntents.last().send(app, Activity.RESULT_OK,
            Intent().putExtra("pdu", hex("000601" + address("+15550123") + "62101021000000".repeat(2) + "00")).putExtra("format", "3gpp"))
        // The ledger is written after the row.
        rig.until("delivered") { SmsDelivery.ledger(app).states(listOf(provider))[provider] == "delivered" }
        assertEquals("delivered", store.outbox(row.id)!!.state)
        assertEquals(listOf("2", "0"), row("SELECT type, status FROM sms WHERE _id = $provider"))
    }

    @Test
    fun anMmsPushIsDownloadedThroughTheJobIntoTheProviderAndNotified() {
        val from = "+15550123/TYPE=PLMN".toByteArray() + 0
        val location = "http://mmsc.example/m1".toByteArray() + 0
        val push = hex("8C8298") + "T1".toByteArray() + hex("008D9289%02X80".format(from.size + 1)) + from +
            hex("8A808E021000880581" + "03093A80" + "83") + location
        app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setClassName(app, MmsPushReceiver::class.java.name)
            .setType("application/vnd.wap.mms-message").putExtra("data", push).putExtra("subscription", 1))
        val jobs = shadowOf(app.getSystemService(JobScheduler::class.java))
        rig.until("the download job") { jobs.getPendingJob(MmsInbox.JOB) != null }

        val job = Robolectric.buildService(MmsDownloadJob::class.java).create().get()
        job.onStartJob(JobParameters(null, null, MmsInbox.JOB, null, null, null, 0, false, false, false, null, null, null))
        val manager = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
        rig.until("a download") { manager.lastDownloadedMultimediaMessageParams != null }
        val asked = manager.lastDownloadedMultimediaMessageParams
        assertEquals("http://mmsc.example/m1", asked.locationUrl)

        // Android writes the message it fetched where the app said, then answers.
        val conf = SendReq().apply {
            this.from = EncodedStringValue("+15550123")
            addTo(EncodedStringValue("+15550100"))
            subject = EncodedStringValue("Beach")
            date = 1_800_000_000L
            body = PduBody().apply {
                addPart(PduPart().apply { contentType = "text/plain".toByteArray(); charset = CharacterSets.UTF_8
                    contentLocation = "text.txt".toByteArray(); data = "Look at this".toByteArray() })
                addPart(PduPart().apply { contentType = "image/png".toByteArray()
                    contentLocation = "beach.png".toByteArray(); data = byteArrayOf(1, 2, 3) })
            }
        }.let { PduComposer(app, it).make() }.also { it[1] = PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF.toByte() }
        app.contentResolver.openOutputStream(asked.contentUri)!!.use { it.write(conf) }
        asked.downloadedIntent!!.send(app, Activity.RESULT_OK, null)
        rig.until("a notice") { notices.allNotifications.isNotEmpty() }

        val db = rig.mms.db
        val (id, box, read, sub, subject) = db.rawQuery("SELECT _id, msg_box, read, sub_id, sub FROM pdu", null)
            .use { c -> c.moveToFirst(); (0..4).map { c.getString(it) } }
        assertEquals(listOf("1", "0", "1", "Beach"), listOf(box, read, sub, subject))
        assertEquals(listOf("text/plain:Look at this", "image/png:null"), db.rawQuery(
            "SELECT ct || ':' || IFNULL(text, 'null') FROM part WHERE mid = ? ORDER BY seq", arrayOf(id)).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) } })
        val image = db.rawQuery("SELECT _id FROM part WHERE ct = 'image/png'", null).use { c -> c.moveToFirst(); c.getLong(0) }
        assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(Uri.parse("content://mms/part/$image"))!!.use { it.readBytes().toList() })
        assertEquals(listOf("+15550123:137", "+15550100:151"), db.rawQuery(
            "SELECT address || ':' || type FROM addr WHERE msg_id = ? ORDER BY _id", arrayOf(id)).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) } })
        assertEquals("Look at this", notices.allNotifications.single().extras.getCharSequence("android.text").toString())
    }

    @Test
    fun aQuickReplyDuringACallGoesOutOnTheCallsSim() {
        Robolectric.buildService(RespondService::class.java, Intent("android.intent.action.RESPOND_VIA_MESSAGE",
            Uri.parse("smsto:%2B15550199")).putExtra(Intent.EXTRA_TEXT, "Can't talk now").putExtra("subscription", 1))
            .create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
        rig.until("a send") { manager.lastSentMultipartTextMessageParams != null }
        assertEquals(listOf("+15550199", "Can't talk now"), manager.lastSentMultipartTextMessageParams.run { listOf(destinationAddress, parts.single()) })
        val row = PhoneStore.get(app).outboxFor(AddressKeys.threadKey("+15550199")).single()
        assertEquals(listOf("reply", 1), listOf(row.origin, row.sub))
    }

    private fun row(sql: String): List<String> =
        rig.sms.db.rawQuery(sql, null).use { c -> c.moveToFirst(); (0 until c.columnCount).map { c.getString(it) } }

    /** A 3GPP SMS-DELIVER from [from] (international) carrying [body] in UCS-2. */
    private fun deliverPdu(from: String, body: String): ByteArray {
        val ud = body.toByteArray(Charsets.UTF_16BE)
        return hex("0004" + address(from) + "0008" + "62101021000000" + "%02X".format(ud.size)) + ud
    }

    private fun address(number: String): String {
        val d = number.removePrefix("+")
        return "%02X91".format(d.length) + (d + "F".repeat(d.length % 2)).chunked(2).joinToString("") { it.reversed() }
    }

    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
