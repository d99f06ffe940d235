/*
 * Answers debug broadcasts. onReceive moves the work off the receiver thread, run maps the "cmd"
 * extra to one branch, and that branch's string becomes the broadcast's result data. Branches that
 * write SMS, call log, contact or list data first check the number or row with TestGuards. The
 * loopback helpers all follow one pattern: snapshot the keys, open a pairing, make a
 * MemoryTransport exclusive on the hub and run a real CentralHandshake over it, then restore the
 * keys and close the pairing in finally. The two codec benchmarks run OpusCodec on synthetic 16
 * kHz PCM in 320-sample frames.
 */
package app.tether.link

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import android.util.Log
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.adb.AdbPairing
import app.tether.audio.OpusCodec
import app.tether.core.AudioFrame
import app.tether.core.CentralHandshake
import app.tether.core.Message
import app.tether.core.P256
import app.tether.core.Phone
import app.tether.core.Record
import app.tether.core.RecordReader
import app.tether.core.ext.EchoExtension
import app.tether.data.ContactsRepo
import app.tether.data.ScheduleRules
import app.tether.data.UssdCode
import app.tether.data.UssdRoute
import app.tether.helper.MicPath
import app.tether.report.PhoneReport
import app.tether.report.ReportProvider
import app.tether.telecom.CallRegistry
import app.tether.telecom.CallTone
import app.tether.telecom.TestConnectionService
import com.ralvotec.relio.CallGrace
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local debug commands, picked with `--es cmd <name>` on the broadcast; the
 * answer comes back as the broadcast's result data. Commands that write to
 * SMS, calls, contacts or lists act on test numbers only.
 */
class DebugReceiver : BroadcastReceiver() {

    /**
     * With no "cmd" extra the command is "state". Everything after goAsync runs on the new thread,
     * and the broadcast stays open until pending.finish().
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The application context must be a TetherApp. If it is not, the cast throws here, before
        // goAsync, on the receiver's own thread.
        val app = context.applicationContext as TetherApp
        val cmd = intent.getStringExtra("cmd") ?: "state"
        // goAsync has to be called inside onReceive. The PendingResult it returns is how the
        // background thread sets the result and closes the broadcast.
        val pending = goAsync()
        // Commands may block (files, helper, loopback runs): never on the
        // receiver's thread.
        Thread {
            try {
                // The answer is trimmed and flattened to one line, so "a\nb" comes back as "a |
                // b".
                val result = run(app, cmd, intent).trim().replace("\n", " | ")
                // Pairing codes, helper commands and report lines are not
                // logged: the log only says how long the answer was.
                val sensitive = cmd in setOf("pair_code", "helper_cmd", "report_lines")
                // For a sensitive command with a 12-character answer, the log shows "(12 chars,
                // not logged)". The result data still carries the full answer.
                val shown = if (sensitive) "(${result.length} chars, not logged)" else result
                Log.i(TAG, "debug $cmd: $shown")
                // The caller reads this flattened string as the broadcast's result data.
                pending.resultData = result
            } catch (e: Throwable) {
                Log.e(TAG, "debug $cmd failed", e)
                // Throwable is caught, so failures from any branch come back as "error:
                // <exception>" rather than ending the thread with nothing returned. This covers
                // the IllegalStateException thrown by adb_pair and by loopback_call.
                pending.resultData = "error: $e"
            } finally {
                // finish sits in finally, so it runs exactly once whether the command succeeded or
                // threw.
                pending.finish()
            }
        }.start()
    }

    /**
     * Each branch yields the answer string. probe, net, net_datasub and airplane leave early with
     * "helper: ..." through a non-local return when ensureRunning gives a non-null message.
     */
    private fun run(app: TetherApp, cmd: String, intent: Intent): String {
        return when (cmd) {
            "state" -> {
                // When no LinkService is running, stats starts as {"service":false} instead of the
                // service's own debug state.
                val service = LinkService.running
                val stats = service?.debugState() ?: JSONObject().put("service", false)
                val status = app.hub.statusJson()
                // SIM numbers are left out of the dump.
                status.optJSONArray("sims")?.let { sims ->
                    for (i in 0 until sims.length()) sims.optJSONObject(i)?.remove("number")
                }
                // "calls" is only the count of entries in CallRegistry, not their details.
                stats.put("status", status).put("calls", CallRegistry.list().size).toString()
            }
            "report" -> report(app)
            "report_lines" -> {
                // latest returns null when no report file exists yet.
                val file = ReportProvider.latest(app)
                if (file == null) "no report yet: run report first"
                else file.readLines().drop(intent.getStringExtra("from")?.toIntOrNull() ?: 0)
                    .take(intent.getStringExtra("n")?.toIntOrNull() ?: 200)
                    .joinToString("\n")
            }
            "linklog" -> LinkLog.tail(intent.getStringExtra("n")?.toIntOrNull() ?: 120)
            "test_sms" -> {
                // A missing "num" becomes an empty string, which goes through the same test-number
                // check.
                val num = intent.getStringExtra("num") ?: ""
                if (!isTestNumber(num)) {
                    "refused: test numbers only (+1000000000x)"
                } else {
                    // out=1 passes direction 2 to insertTest; any other value, or none, passes 1.
                    val direction = if (intent.getStringExtra("out") == "1") 2 else 1
                    val id = app.sms.insertTest(num, intent.getStringExtra("body") ?: "Tether test", direction)
                    // The new row is read back by its _id to learn its thread. If no row comes
                    // back, thread shows null and forwarded is false.
                    val row = app.sms.query("_id = ?", arrayOf(id.toString()), "_id ASC", 1).firstOrNull()
                    "id=$id thread=${row?.thread} blocked=${app.lists.isBlocked(num)} forwarded=${row != null && !app.lists.isBlocked(num)}"
                }
            }
            "test_call" -> {
                val num = intent.getStringExtra("num")
                // Refused when "num" is missing or is not a test number.
                if (num != null && isTestNumber(num)) "id=${app.callLog.insertTest(num)}" else "refused: test numbers only"
            }
            "test_call_delete" -> {
                // "what" carries the call-log id; a missing or non-numeric value becomes -1.
                val id = intent.getStringExtra("what")?.toLongOrNull() ?: -1L
                // since is given id - 1 and a limit of 1, and firstOrNull then keeps the row only
                // if its id equals the requested one. For id 42 this asks since(41, 1) and accepts
                // only row 42.
                val row = app.callLog.since(id - 1, 1).firstOrNull { it.id == id }
                if (row != null && isTestNumber(row.num)) {
                    // The same delete result is broadcast to connected clients as "calls.deleted"
                    // and returned as the answer.
                    val obj = app.hub.applyCallsDelete(listOf(id))
                    app.hub.broadcast(Message("calls.deleted", obj))
                    obj.toString()
                } else "refused: not a test row"
            }
            "test_sms_delete" -> {
                // Only test rows are deleted; "thread:<id>" deletes that whole
                // test conversation, a plain id one row.
                val what = intent.getStringExtra("what") ?: ""
                // "thread:17" gives 17. A plain "17" also parses after removePrefix, but takeIf
                // fails without the prefix, so it is not treated as a thread.
                val thread = what.removePrefix("thread:").toLongOrNull()?.takeIf { what.startsWith("thread:") }
                // A plain value that does not parse gives an empty list, which is refused below.
                val ids = if (thread != null) app.sms.idsIn(thread) else listOfNotNull(what.toLongOrNull())
                // Ids are split into groups of 200, so each IN clause holds at most 200 ids; every
                // query is limited to 1000 rows.
                val rows = ids.chunked(200).flatMap {
                    app.sms.query("_id IN (${it.joinToString(",")})", null, "_id ASC", 1000)
                }
                // An empty result is refused as well, so unknown ids or an empty thread never
                // reach the delete. Every row's address must be a test number.
                if (rows.isEmpty() || !rows.all { isTestNumber(it.addr) }) {
                    "refused: not only test rows (${rows.size} rows)"
                } else {
                    // A thread delete passes no ids and the thread id; a single-row delete passes
                    // the ids and a null thread.
                    val obj = app.hub.applySmsDelete(if (thread != null) emptyList() else ids, thread)
                    app.hub.broadcast(Message("sms.deleted", obj))
                    obj.toString()
                }
            }
            "wake" -> {
                // Connections whose transport label is "memory" are skipped, so MemoryTransport
                // pipes are never woken.
                val live = app.hub.conns.filter { it.isUp && it.transport.label != "memory" }
                // Each live connection adds "name: <wake result>". The peripheral's wakeUnlinked
                // answer is always appended, or "no peripheral" when the service or peripheral is
                // absent.
                val notified = live.map { it.name + ": " + app.hub.wake(it) } +
                    ("unlinked: " + (LinkService.running?.peripheral?.wakeUnlinked() ?: "no peripheral"))
                notified.joinToString("; ")
            }
            "drop" -> {
                // The filtered list is taken before closing, so the count reports how many
                // connections were up when the command ran.
                val live = app.hub.conns.filter { it.isUp }
                live.forEach { it.close("dropped by test") }
                "dropped ${live.size}"
            }
            "forget_kind" -> {
                // Drops every key of one client kind and closes the live
                // connections of that kind.
                val kind = intent.getStringExtra("kind") ?: ""
                // Keys are matched on kind exactly. A missing extra means kind "", which matches
                // only centrals whose kind is empty.
                val gone = app.keys.centrals().filter { it.kind == kind }
                gone.forEach { app.keys.removeCentral(it.key) }
                // Keys are removed before the matching live connections are closed, and refresh
                // runs after both steps.
                app.hub.conns.filter { it.kind == kind }.forEach { it.close("unpaired (client removed)") }
                app.hub.refresh()
                "removed ${gone.size} $kind client(s); left: ${app.keys.centrals().map { it.kind }}"
            }
            "only" -> {
                val kind = intent.getStringExtra("kind")
                // A missing value or "off" clears the filter to null; any other string becomes the
                // only kind allowed.
                app.hub.onlyKind = if (kind != null && kind != "off") kind else null
                "only=${app.hub.onlyKind}"
            }
            "star" -> {
                val id = intent.getStringExtra("id")?.toLongOrNull() ?: -1L
                // The contact must exist in all(false), have at least one phone, and every phone
                // must be a test number.
                val mine = app.contacts.all(false).firstOrNull { it.id == id }
                if (mine == null || mine.phones.isEmpty() || mine.phones.any { !isTestNumber(it.n) }) {
                    "refused: test contacts only"
                } else {
                    // Any "on" value other than "off", including none, stars the contact.
                    val changed = app.contacts.setStarred(id, intent.getStringExtra("on") != "off")
                    "changed=$changed starred=${app.contacts.isStarred(id)}"
                }
            }
            "share" -> {
                // A missing or unknown "on" value changes nothing, but the branch still refreshes
                // and reports.
                when (intent.getStringExtra("on")) {
                    "on" -> {
                        app.hub.share.sharing = true
                        // Only sharing on/off is saved to "share_vpn"; the loopback flag lives
                        // only in memory.
                        app.prefs.edit().putBoolean("share_vpn", true).apply()
                    }
                    "off" -> {
                        app.hub.share.sharing = false
                        app.prefs.edit().putBoolean("share_vpn", false).apply()
                    }
                    "loopback" -> app.hub.share.loopbackForTests = true
                    "noloopback" -> app.hub.share.loopbackForTests = false
                }
                // refresh runs after any change, so the tether addresses reported below reflect
                // the new flags.
                app.hub.share.refresh()
                // Each interface is shown as name, "+" if up or "-" if down, then its IPv4 address
                // count, e.g. "eth0+1". A failure to list interfaces becomes a single "err
                // <message>" entry.
                val interfaces = runCatching {
                    Collections.list(NetworkInterface.getNetworkInterfaces()).map {
                        "${it.name}${if (it.isUp) "+" else "-"}${Collections.list(it.inetAddresses).count { a -> a is Inet4Address }}"
                    }
                }.getOrElse { listOf("err ${it.message}") }
                "sharing=${app.hub.share.sharing} loopback=${app.hub.share.loopbackForTests} " +
                    "tether=${app.hub.share.tetherAddresses().map { it.first }} " +
                    "seen=$interfaces ${app.hub.share.json()}"
            }
            "ext_echo" -> extEcho(app, intent.getStringExtra("data"))
            "ext" -> app.hub.extensions.debug().toString()
            "phone_find" -> {
                // start's return value is the answer; when it returns null the answer is
                // "ringing".
                if (intent.getStringExtra("on") == "on") app.hub.finder.start() ?: "ringing"
                else { app.hub.finder.stop(); "stopped" }
            }
            "contact_test" -> {
                // Self-test: add a 3-phone contact and read it back; edit it
                // twice (change types and labels, swap a phone) and read it
                // back each time; then delete it.
                val c = app.contacts
                // The contact id returned here is used by every later step, including the final
                // raw-contact delete.
                val id = c.add("Tether Test", listOf(
                    Phone("+10000000006", "mobile"), Phone("+10000000007", "other", "Satellite"),
                    Phone("+10000000009", "home")), emptyList())
                // shownPhones gives entries like "6/mobile" or "7/other/Satellite", sorted by
                // number; it is null if the contact is gone.
                val added = shownPhones(c, id)
                // The first edit renames the contact, changes types, replaces the "9" phone with
                // "8", adds a label, and adds an email. A null result from update is reported as
                // "ok".
                val u1 = c.update(id, "Tether Test Edited", listOf(
                    Phone("+10000000006", "work"), Phone("+10000000007", "other"),
                    Phone("+10000000008", "home", "Studio")), listOf("test@example.com"))
                val edited = shownPhones(c, id)
                // The second edit changes only the second phone, to type home with an empty label.
                // Its read-back is reported as "cleared".
                val u2 = c.update(id, "Tether Test Edited", listOf(
                    Phone("+10000000006", "work"), Phone("+10000000007", "home", ""),
                    Phone("+10000000008", "home", "Studio")), listOf("test@example.com"))
                val again = shownPhones(c, id)
                val final = c.all(false).firstOrNull { it.id == id }
                // Deletes every raw contact of the contact with the sync-adapter flag set. With
                // that flag the Contacts provider removes the rows outright instead of marking
                // them deleted.
                val del = app.contentResolver.delete(
                    ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build(),
                    "${ContactsContract.RawContacts.CONTACT_ID} = ?", arrayOf(id.toString()))
                "id=$id added=$added update=${u1 ?: "ok"} edited=$edited update2=${u2 ?: "ok"} " +
                    "cleared=$again after=${final?.name} emails=${final?.emails} deleted=$del"
            }
            "test_contact_delete" -> {
                val c = app.contacts
                val id = intent.getStringExtra("id")?.toLongOrNull() ?: -1L
                // The answer is whatever deleteTestContact returns; a missing or bad id is passed
                // as -1.
                c.deleteTestContact(id)
            }
            "test_contact" -> {
                // Adds a contact for a test number.
                val num = intent.getStringExtra("num")
                // The answer is the new contact's id; its one phone is the given number, typed
                // mobile.
                if (num != null && isTestNumber(num)) "id=${app.contacts.add("Tether Test", listOf(Phone(num, "mobile")), emptyList())}"
                else "refused: test numbers only"
            }
            "block" -> {
                val num = intent.getStringExtra("num") ?: ""
                if (!isTestNumber(num)) {
                    "refused: test numbers only"
                } else {
                    // Blocks unless "on" is "off". The request is applied through the same
                    // applyListsSet path that client messages use.
                    val obj = JSONObject().put("what", "block").put("num", num)
                        .put("on", intent.getStringExtra("on") != "off")
                    val acted = app.hub.applyListsSet(obj)
                    // The answer checks the number three ways: listed says whether it is in the
                    // returned "blocked" array, isBlocked asks the app's lists, and system asks
                    // BlockedNumberContract. That last call can throw, so its failure message is
                    // shown instead.
                    app.hub.broadcast(Message("lists", acted))
                    // Checks that the number itself is in the stored list.
                    val storedHere = (0 until acted.getJSONArray("blocked").length())
                        .any { acted.getJSONArray("blocked").getString(it) == num }
                    "where=${acted.optString("where")} count=${acted.getJSONArray("blocked").length()} " +
                        "listed=$storedHere isBlocked=${app.lists.isBlocked(num)} " +
                        "system=${runCatching { BlockedNumberContract.isBlocked(app, num) }.fold({ it }, { "err ${it.message}" })}"
                }
            }
            "lists" -> {
                // Counts only, not the blocked numbers.
                val dump = app.lists.json()
                // Only the size of "blocked" is copied; "muted" and "system" are passed through as
                // they are.
                JSONObject().put("blockedCount", dump.getJSONArray("blocked").length())
                    .put("muted", dump.get("muted")).put("system", dump.get("system")).toString()
            }
            "mute" -> {
                // A missing or non-numeric thread is sent as -1; the mute turns on unless "on" is
                // "off".
                val obj = JSONObject().put("what", "mute").put("thread", intent.getStringExtra("thread")?.toLongOrNull() ?: -1L)
                    .put("on", intent.getStringExtra("on") != "off")
                val acted = app.hub.applyListsSet(obj)
                app.hub.broadcast(Message("lists", acted))
                "muted=${acted.get("muted")}"
            }
            "audio_stats" -> {
                // Encode time is averaged over downFrames and decode time over upFrames. maxOf(1,
                // …) turns a zero count into 0 ms instead of a division by zero. The Long division
                // truncates before scaling: 4_000_000 ns over 2 frames gives 2.00 ms.
                val h = app.hub.audio
                val down = h.downFrames; val up = h.upFrames
                val hub = "down=$down up=$up " +
                    String.format("encode=%.2f ms decode=%.2f ms ",
                        h.encodeNanos / maxOf(1L, h.downFrames) / 1e6,
                        h.decodeNanos / maxOf(1L, h.upFrames) / 1e6) +
                    String.format("echo=%.1f ms over %d; concealed=%d; helper=${app.hub.helper.lastInfo} stats=${app.hub.helper.lastStats}",
                        h.echoNanos / maxOf(1, h.echoCount) / 1e6, h.echoCount, h.upLost)
                "hub: $hub"
            }
            "audio_reset" -> { app.hub.audio.resetStats(); "reset" }
            "loopback" -> loopback(app)
            "loopback_call" -> loopbackCall(
                app,
                ringDuringSync = intent.getStringExtra("sync") == "full",
                mode = intent.getStringExtra("mode") ?: "answer")
            "loopback_handover" -> loopbackHandover(app)
            "helper_start" -> app.hub.helper.ensureRunning() ?: "helper running"
            "helper_quit" -> if (app.hub.helper.quit()) "quit sent" else "helper not connected"
            "probe" -> { app.hub.helper.ensureRunning()?.let { return "helper: $it" }; app.hub.helper.request("probe").toString() }
            "helper_cmd" -> app.hub.helper.launchCommandForDebug()
            "codec_bench" -> codecBench()
            "codec_bench_paced" -> {
                // Encode cost at a real 20 ms pace, average and worst frame.
                codecBenchPaced()
            }
            "net" -> { app.hub.helper.ensureRunning()?.let { return "helper: $it" }; app.hub.helper.net(intent.getStringExtra("what"), intent.getStringExtra("on") == "on").toString() }
            // Sets the data subscription through the helper ("sub" picks it).
            "net_datasub" -> { app.hub.helper.ensureRunning()?.let { return "helper: $it" }; app.hub.helper.net("dataSub", true, intent.getStringExtra("sub")?.toIntOrNull()).toString() }
            "inject" -> {
                // Playback path: "auto" clears the override; one of the named
                // paths pins it, e.g. --es m policy_mix.
                when (val m = intent.getStringExtra("m")) {
                    "intercept", "telephony_tx", "policy_mix" -> app.prefs.edit().putString("inject", m).apply()
                    "auto" -> app.prefs.edit().remove("inject").apply()
                }
                "inject=${app.prefs.getString("inject", "auto")}"
            }
            "inject_ms" -> {
                // Kept within 20..200 ms; no number clears the setting.
                val v = intent.getStringExtra("ms")?.toIntOrNull()
                // The value is clamped: 10 is stored as 20 and 500 as 200. With no number the key
                // is removed, and the readback then shows the default 40.
                app.prefs.edit().also { if (v == null) it.remove("inject_ms") else it.putInt("inject_ms", v.coerceIn(20, 200)) }.apply()
                "inject_ms=${app.prefs.getInt("inject_ms", 40)}"
            }
            "airplane" -> {
                // Sets airplane mode through the shell helper.
                app.hub.helper.ensureRunning()?.let { return "helper: $it" }
                // Airplane mode is turned on only when "on" is "on"; any other value turns it off.
                app.hub.setAirplane(intent.getStringExtra("on") == "on").toString()
            }
            "dryrun_on" -> { Hub.dryRun = true; "dry run on" }
            "dryrun_off" -> { Hub.dryRun = false; "dry run off" }
            "adb_pair" -> {
                // Starts pairing with this phone's own wireless debugging,
                // using the 6-digit code from --es code.
                if (!AdbPairing.typed(app, intent.getStringExtra("code"))) throw IllegalStateException("--es code with 6 digits required")
                "started (see the notification and the log)"
            }
            "adb_shell" -> app.adbShell(intent.getStringExtra("sh") ?: "id")
            "pair_code" -> app.keys.openPairing().encode()
            "mic_mute" -> {
                // Only "on" and "off" change micSetting. pushStatus then sends the current status
                // either way.
                when (intent.getStringExtra("on")) { "on" -> app.hub.audio.micSetting = true; "off" -> app.hub.audio.micSetting = false }
                app.hub.pushStatus()
                "micMute=${app.hub.audio.micSetting} remembered=${app.hub.audio.memory()?.wire ?: "none"} " +
                    "helper=${app.hub.audio.helperStatus()} uplink=${app.hub.helper.lastUplink}"
            }
            "mic" -> {
                // Sets the mic path by its wire name, then reports the mic state.
                val keep = intent.getStringExtra("keep") != null
                // An unknown wire name leaves the mic as it is. Passing "keep" makes the second
                // argument to setMic false.
                intent.getStringExtra("on")?.let { wire ->
                    MicPath.Setting.entries.firstOrNull { it.wire == wire }?.let { app.hub.audio.setMic(it, !keep) }
                }
                app.hub.pushStatus()
                "mic=${app.hub.audio.mic.wire} redirect=${MicPath.memoryJson(app.hub.audio.redirectMemory())} " +
                    "mute=${app.hub.audio.memory()?.wire ?: "none"} helper=${app.hub.audio.helperStatus()} " +
                    "micReport=${app.hub.helper.lastMic} uplink=${app.hub.helper.lastUplink}"
            }
            "scheduled" -> {
                // Scheduled items: how many, how many failed, and minutes until
                // the next one is due.
                val items = app.scheduled.list()
                // Minutes until the next due item are truncated toward zero, so 150_000 ms shows
                // 2. An overdue item gives a negative or zero value, and no next time gives "-".
                val now = System.currentTimeMillis()
                "count=${items.size} failed=${items.count { it.err != null }} " +
                    "nextInMin=${ScheduleRules.next(items)?.let { (it - now) / 60_000 } ?: "-"}"
            }
            "ringer" -> "mode=${app.hub.ringer.mode()} dnd=${app.hub.ringer.dndAccess()} finding=${app.hub.finder.active}"
            "adb_pair_clear" -> { app.getSystemService(NotificationManager::class.java)!!.cancel(Adb.NOTIF_ADB); "cleared" }
            "sms_read" -> {
                // A missing thread or upTo is passed as -1 to both unreadCount and markRead.
                val tid = intent.getStringExtra("thread")?.toLongOrNull() ?: -1L
                val upTo = intent.getStringExtra("upTo")?.toLongOrNull() ?: -1L
                // If nothing could be marked read, grant SMS write over adb and
                // try once more.
                val before = app.sms.unreadCount(tid, upTo)
                // markRead is skipped when there is nothing unread, so marked stays 0.
                var marked = if (before == 0) 0 else app.sms.markRead(tid, upTo)
                // The adb grant and the second markRead happen only when something was unread and
                // the first attempt marked nothing. The retry's count replaces marked inside also.
                val granted = if (before > 0 && marked <= 0) " granted=" + Adb.allowSmsWrite(app).trim()
                    .also { marked = app.sms.markRead(tid, upTo) } else ""
                "pending=$before marked=$marked$granted left=${app.sms.unreadCount(tid, upTo)}"
            }
            "ussd_route" -> {
                // How each SIM's USSD is answered right now, without sending anything.
                val prefs = app.prefs
                // Every pref key of the form "ussd_refused_<sub>" counts. A value that is not an
                // Int counts as 0, so "ussd_refused_2"=3 prints "sub2=refused:3,dial:" followed by
                // UssdRoute.dial's answer.
                val refused = prefs.all.filterKeys { it.startsWith("ussd_refused_") }
                refused.entries.joinToString(" ") { (k, v) ->
                    "sub" + k.removePrefix("ussd_refused_") + "=refused:" + ((v as? Int) ?: 0) +
                        ",dial:" + UssdRoute.dial((v as? Int) ?: 0, prefs.getBoolean("adb_paired", false))
                }.ifEmpty { "no SIM refused (every code goes through Android's USSD API)" }
            }
            "fake_incoming" -> {
                // Rings the test line as an incoming call.
                val linkedKinds = app.hub.targets().map { it.kind }
                // TestGuards decides from the kinds of the current targets and the "allow" extra.
                // Without a "num" extra, a fixed number rings.
                if (!TestGuards.fakeCallAllowed(linkedKinds, intent.getStringExtra("allow"))) {
                    "refused: an iPhone would ring; add --es allow iphone to ring it on purpose, or use loopback_call"
                } else { TestConnectionService.ringIn(app, intent.getStringExtra("num") ?: "5550100"); "ringing" }
            }
            "fake_outgoing" -> {
                // Dials out on the test line; with a known tone, the call
                // ends by itself with that tone.
                val linkedKinds = app.hub.targets().map { it.kind }
                // Guarded the same way as fake_incoming before anything is dialed.
                if (!TestGuards.fakeCallAllowed(linkedKinds, intent.getStringExtra("allow"))) {
                    "refused: an iPhone would show it; add --es allow iphone"
                } else {
                    // An unknown tone name is dropped to null, so the call then does not end by
                    // itself.
                    val tone = intent.getStringExtra("tone")?.takeIf { CallTone.fakeEnd(it) != null }
                    // The end tone is stored before dialOut, so it is already in place when the
                    // test line places the call.
                    TestConnectionService.nextOutgoingEnd = tone
                    TestConnectionService.dialOut(app, "+10000000009")
                    "dialing on the test line" + (if (tone != null) ", ends in 4 s with tone $tone" else "")
                }
            }
            "fake_end" -> {
                // Ends the test call, with "tone" played if it names a known one.
                val tone = intent.getStringExtra("tone")
                // The "with tone" suffix appears only when CallTone.fakeEnd knows the name. A null
                // or unknown tone is still passed to endCurrent.
                if (TestConnectionService.endCurrent(tone)) "ended" + (if (CallTone.fakeEnd(tone) != null) " with tone $tone" else "") else "no test call"
            }
            "ussd_test" -> {
                // Validates the code locally only. Nothing is sent.
                val code = intent.getStringExtra("code") ?: ""
                ("valid=${UssdCode.valid(code)} sent=false").also { Log.i(TAG, "ussd_test (dry) $it") }
            }
            "call_grace" -> {
                // Grace window (CallGrace): "default" clears the override; a
                // number sets it in seconds.
                val s = intent.getStringExtra("s")
                // "default" clears the override, a number sets it, and anything else leaves it
                // unchanged. With no "s" the branch only pushes status and reports.
                if (s != null) if (s == "default") CallGrace.set(app.prefs, null) else s.toIntOrNull()?.let { CallGrace.set(app.prefs, it) }
                app.hub.pushStatus()
                "graceSeconds=${app.hub.audio.graceSeconds()} holds=${app.hub.audio.recentHolds(5).joinToString("; ") { "${it.outcome.wire} after ${it.durationMs} ms (grace ${it.graceSeconds} s, ended ${it.callsEnded})" }}"
            }
            else -> "unknown command"
        }
    }

    // Pings every echo session and waits up to 3 s for each answer.
    private fun extEcho(app: TetherApp, text: String?): String {
        // Only the first registered EchoExtension is used.
        val echo = app.hub.extensions.extensions.filterIsInstance<EchoExtension>().firstOrNull()
            ?: return "echo not registered"
        val results = LinkedBlockingQueue<EchoExtension.Result>()
        // The callback is installed before any ping, so answers that arrive quickly still land in
        // the queue.
        echo.onResult = { results.put(it) }
        try {
            val sessions = app.hub.extensions.sessions(echo)
            // sent counts only pings whose ping call returned non-null.
            val sent = sessions.count { echo.ping(it, text) != null }
            // Waits once per sent ping, up to 3 s each, so three pings can wait up to 9 s. Answers
            // that arrive after a poll times out are not counted.
            val got = (1..sent).mapNotNull { results.poll(3, TimeUnit.SECONDS) }
            return "sent $sent, answered ${got.size}" + got.joinToString("") {
                it.error?.let { e -> "; error $e" }
                    ?: "; rtt ${it.rttMs} ms, offset ${it.offsetMs} ms, via ${it.via}, ${it.bytes} bytes"
            }
        } finally {
            // The callback is cleared in finally, so later results are not put into this call's
            // queue.
            echo.onResult = null
        }
    }

    // Builds and saves a report; the answer gives its path, size and
    // sections, never its content.
    private fun report(app: TetherApp): String {
        // The elapsed time covers building the report and writing it to disk.
        val started = System.currentTimeMillis()
        val text = PhoneReport.build(app).build()
        val saved = ReportProvider.write(app, text)
        // Line count per "## " section.
        val lines = text.lines()
        // Section headers are lines starting with "## ", kept with their indices.
        val sections = lines.withIndex().filter { it.value.startsWith("## ") }
        val table = sections.mapIndexed { i, (idx, name) ->
            val end = sections.getOrNull(i + 1)?.index ?: lines.size
            "${name.removePrefix("## ")} ${end - idx - 1}"
        }.joinToString(", ")
        val built = System.currentTimeMillis() - started
        return "path=${saved.absolutePath} bytes=${saved.length()} lines=${lines.size} " +
            "built in $built ms; sections: $table; isClientSilenced lines=" +
            lines.count { "isClientSilenced=" in it } +
            ", snapshots=${lines.count { it.startsWith("-- snapshot ") }}"
    }

    /** The only numbers the writing commands act on; the set lives in TestGuards. */
    private fun isTestNumber(num: String): Boolean = TestGuards.isTestNumber(num)

    // A contact's stored phones: last digit/type/label, sorted by number; null
    // if the contact is gone.
    private fun shownPhones(c: ContactsRepo, id: Long): List<String>? =
        c.all(false).firstOrNull { it.id == id }?.phones
            ?.sortedBy { it.n }?.map { "${it.n.takeLast(1)}/${it.type}${it.label?.let { l -> "/$l" } ?: ""}" }

    /**
     * Runs the central side of the handshake over a MemoryTransport against
     * the real Hub, in dry run, sends a few commands and reports what comes
     * back.
     */
    private fun loopback(app: TetherApp): String {
        // The keys, the dry-run flag and the exclusive transport are all restored in finally,
        // whatever the run does.
        val saved = app.keys.snapshot()
        val savedDry = Hub.dryRun
        // Dry run stays on for the whole exchange, so the sms.send, call.dial and contact.add
        // commands below go through the hub with dry run set.
        Hub.dryRun = true
        val report = StringBuilder()
        val memory = MemoryTransport()
        try {
            // openPairing supplies the peripheral key and token the central handshake checks
            // against.
            val pairing = app.keys.openPairing()
            val central = P256.generate()
            val hs = CentralHandshake(central, pairing.peripheralKey, pairing.token)
            // The transport is made exclusive before the hub sees it, for the length of the run.
            app.hub.setExclusive(memory)
            app.hub.onTransport(memory)
            // The handshake steps run in a fixed order: send hello, read the hub's reply, send the
            // returned record, then verify the hub's finish record. ready.first is the session
            // used for seal and open.
            memory.toPeer(hs.hello())
            val ready = hs.receive(memory.next()!!)
            memory.toPeer(ready.second)
            hs.verifyFinish(ready.first, memory.next()!!)
            report.append("handshake ok; ")

            // Every command is sealed on channel 0, the control channel.
            fun send(m: Message) = memory.toPeer(ready.first.seal(0, m.toJson()))
            // The sync (id 1) asks from cursor 0 and offers opus and pcmu. Its reply is not
            // required to stop waiting.
            send(Message("sync", JSONObject().put("sms", 0).put("calls", 0).put("contacts", "")
                .put("codecs", JSONArray().put("opus").put("pcmu")), 1))
            send(Message("sms.send", JSONObject().put("to", "+15550100").put("body", "dry run"), 2))
            send(Message("call.dial", JSONObject().put("num", "+15550100"), 3))
            send(Message("contact.add", JSONObject().put("name", "Dry Run")
                .put("phones", JSONArray().put(JSONObject().put("n", "+15550100").put("type", "mobile")))
                .put("emails", JSONArray()), 4))
            send(Message("ping", JSONObject().put("ts", 1), 5))

            // Counts control messages and their items by type until ids 2..5
            // are answered or nothing more comes.
            val kinds = HashMap<String, Int>()
            // Both maps are keyed by message type: kinds counts messages, snapshots sums the sizes
            // of their "items" arrays.
            val snapshots = HashMap<String, Int>()
            val answeredIds = HashSet<Int>()
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                // Each wait lasts up to 3 s. The first silent wait ends the loop even before the
                // 20 s deadline.
                val record = memory.next(3) ?: break
                val opened = ready.first.open(record)
                // Records on any channel other than 0 are skipped.
                if (opened.first != 0) continue
                val message = Message.parse(opened.second)
                kinds[message.t] = (kinds[message.t] ?: 0) + 1
                message.b.optJSONArray("items")?.let { snapshots[message.t] = (snapshots[message.t] ?: 0) + it.length() }
                // Only replies (messages with a re id) are written out in full; all messages are
                // counted.
                if (message.re != null) report.append("${message.t}(re=${message.re}) ${message.b}; ")
                message.re?.let { answeredIds += it }
                // The loop stops as soon as commands 2 to 5 have all been answered.
                if (answeredIds.containsAll(listOf(2, 3, 4, 5))) break
            }
            report.append("received=$kinds items=$snapshots")
        } finally {
            app.hub.setExclusive(null)
            memory.close()
            app.keys.restore(saved)
            app.keys.closePairing()
            Hub.dryRun = savedDry
        }
        return report.toString()
    }

    // Encodes and decodes 6 s of a synthetic voiced tone at several
    // complexities; the second of two passes is timed. The fixed seed keeps
    // runs comparable.
    private fun codecBench(): String {
        // 320 samples at 16 kHz is one 20 ms frame.
        val frameSize = 320
        val rand = Random(1)
        // 2 × 16000 × 3 = 96000 samples, which is 6 s at 16 kHz and exactly 300 frames.
        val pcm = ShortArray(2 * 16000 * 3)
        for (i in pcm.indices) {
            val t = i.toDouble() / 16000
            var s = 0.0
            for (h in 1..12) {
                // Twelve harmonics at 1/h amplitude. The fundamental swings between 80 and 160 Hz
                // with a 1.3 s period.
                s += sin(2 * PI * (120 + 40 * sin(2 * PI * t / 1.3)) * h * t) / h
            }
            // Scaled by 5000, with Gaussian noise of deviation 300, then clamped to the 16-bit
            // range.
            val v = (s * 5000 + 300 * rand.nextGaussian()).toInt()
            pcm[i] = v.coerceIn(-32768, 32767).toShort()
        }
        val out = StringBuilder()
        for (cx in listOf(10, 8, 5, 3, 1)) {
            val c = OpusCodec(complexity = cx)
            var enc = 0L; var dec = 0L; var bytes = 0; var n = 0
            // Pass 0 only warms the codec up; pass 1 is the one measured.
            repeat(2) { pass ->
                var f = 0
                while (f + frameSize <= pcm.size) {
                    val frame = pcm.copyOfRange(f, f + frameSize)
                    val t0 = System.nanoTime()
                    val packets = c.encode(frame)
                    val t1 = System.nanoTime()
                    // Decode is timed on the packets the encoder just produced, with the same
                    // codec instance.
                    for (p in packets) c.decode(p)
                    val t2 = System.nanoTime()
                    // Only pass 1 adds to the totals, so n ends at 300.
                    if (pass == 1) { enc += t1 - t0; dec += t2 - t1; for (p in packets) bytes += p.size; n++ }
                    f += frameSize
                }
            }
            // kbps = bytes × 8 / (n × 0.02 s) / 1000. For example, 300 frames of 60 bytes gives
            // 144000 bits over 6 s, which is 24 kbps. enc / n is integer division in nanoseconds.
            out.append("complexity $cx: encode %.2f ms, decode %.2f ms, %.1f kbps; ".format(
                enc / n / 1e6, dec / n / 1e6, bytes * 8.0 / (n * 0.02) / 1000))
        }
        return out.toString()
    }

    // One 20 ms frame per 20 ms tick on an urgent-audio thread; average and
    // worst encode time after a 50-frame warm-up.
    private fun codecBenchPaced(): String {
        val out = StringBuilder()
        // Work runs on its own thread so only that thread gets audio priority. join makes the
        // answer wait for all three complexities.
        val t = Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            for (cx in listOf(5, 3, 1)) {
                val c = OpusCodec(complexity = cx)
                var enc = 0L; var worst = 0L; var n = 0
                for (frame in 0 until 250) {
                    // The index frame × 320 + it keeps the 180 Hz sine continuous across frames.
                    val pcm = ShortArray(320) { (6000 * sin(2 * PI * 180 * (frame * 320 + it) / 16000)).toInt().toShort() }
                    val t0 = System.nanoTime()
                    c.encode(pcm)
                    val spent = System.nanoTime() - t0
                    // Frames 0 to 49 are warm-up, so n = 200 per complexity.
                    if (frame >= 50) { enc += spent; worst = maxOf(worst, spent); n++ }
                    // The sleep is fixed rather than corrected for encode time, so each tick lasts
                    // 20 ms plus the encode time.
                    Thread.sleep(20)   // the 20 ms tick: never closed-loop
                }
                out.append("complexity $cx paced: encode avg %.2f ms, worst %.2f ms; ".format(enc / n / 1e6, worst / 1e6))
            }
        }
        t.start()
        t.join()
        return out.toString()
    }

    /**
     * A test call driven end to end over a MemoryTransport: rings (or dials)
     * the test line, answers or declines it as the mode says, echoes audio
     * frames back, then ends it and reports states, frame counts and timings.
     */
    private fun loopbackCall(app: TetherApp, ringDuringSync: Boolean = false, mode: String = "answer"): String {
        // Dry run is not turned on here. The keys and the test call are cleaned up in finally.
        val saved = app.keys.snapshot()
        val report = StringBuilder()
        val states = ArrayList<String>()
        val memory = MemoryTransport()
        var cid: String? = null
        var downFrames = 0
        try {
            // The handshake runs in the same order as in loopback.
            val pairing = app.keys.openPairing()
            val central = P256.generate()
            val hs = CentralHandshake(central, pairing.peripheralKey, pairing.token)
            app.hub.setExclusive(memory)
            app.hub.onTransport(memory)
            memory.toPeer(hs.hello())
            val ready = hs.receive(memory.next()!!)
            memory.toPeer(ready.second)
            hs.verifyFinish(ready.first, memory.next()!!)
            fun send(m: Message) = memory.toPeer(ready.first.seal(0, m.toJson()))
            // "sync=full" asks for everything and rings while that sync runs;
            // otherwise the sync claims to be up to date.
            send(Message("sync", JSONObject()
                .put("sms", if (ringDuringSync) 0L else Long.MAX_VALUE / 2)
                .put("calls", if (ringDuringSync) 0L else Long.MAX_VALUE / 2)
                .put("contacts", if (ringDuringSync) "" else app.contacts.version())
                .put("codecs", JSONArray().put("opus").put("pcmu")), 1))
            // The pause gives the full sync time to start before the call rings.
            if (ringDuringSync) {
                Thread.sleep(150)
            }

            // Audio stats are reset so the averages in the report cover only this call.
            app.hub.audio.resetStats()
            val t0 = System.nanoTime()
            // "outgoing" dials the test line; every other mode rings it.
            if (mode == "outgoing") {
                TestConnectionService.dialOut(app, "+10000000009")
                // The check below relies on telecom having placed the call by now.
                Thread.sleep(800)   // give telecom time to place the call
                // Anything but the test line gets hung up, and the run aborts.
                val bad = CallRegistry.active().filter { !CallRegistry.isTestCall(app, it.cid) }
                if (bad.isNotEmpty() || TestConnectionService.current == null) {
                    bad.forEach { it.telecom?.disconnect() }
                    throw IllegalStateException("outgoing test call did not land on the test line: aborted")
                }
            } else {
                TestConnectionService.ringIn(app, "5550123")
            }
            // Both timings stay at -1.0 when their event never arrives, and the report prints
            // -1.0.
            var ringedMs = -1.0            // start to the first "ringing" state
            var endedMs = -1.0             // end request to the "ended" state
            var endSentAt = 0L
            var takeSent = false
            var selftestSent = false
            var selftestDone = false
            var upFrames = 0
            var audioCodec = -1
            // The selftest mode gets 45 s to cover the extra self-test exchange; every other mode
            // gets 25 s.
            val deadline = System.currentTimeMillis() + if (mode == "selftest") 45_000 else 25_000
            // The phase only moves forward. Each step below checks the phase, so each action is
            // sent at most once.
            var phase = 0   // 0 waiting, 1 in call, 2 end sent, 3 ended
            while (System.currentTimeMillis() < deadline) {
                // Polls for up to 2 s. A null record still lets the phase steps run, and in phase
                // 3 it ends the loop.
                val record = memory.next(2)
                if (record != null) {
                    // Audio frames go straight back, numbered by our own counter.
                    val opened = ready.first.open(record)
                    val ch = opened.first; val body = opened.second
                    // Channel 1 carries audio frames. Each one is parsed and sent straight back on
                    // channel 1.
                    if (ch == 1) {
                        downFrames++
                        val f = AudioFrame.parse(body)!!
                        // The echoed frame keeps the codec and payload, but its sequence number is
                        // this loop's upFrames count cut to 16 bits, so 65536 becomes 0.
                        memory.toPeer(ready.first.seal(1,
                            AudioFrame(f.codec, upFrames and 0xFFFF, f.payload).encoded()))
                        upFrames++
                    }
                    // Only channel 0 bodies are parsed as messages.
                    val message = if (ch == 0) Message.parse(body) else null
                    if (message != null) when (message.t) {
                        "audio.start" -> { report.append("audio.start ${message.b}; "); audioCodec = if (message.b.getString("codec") == "opus") 1 else 2 }
                        "selftest.result" -> { report.append("selftest ${message.b}; "); selftestDone = true }
                        "call.state" -> {
                            val s = message.b.getString("state")
                            if (s == "ringing" && ringedMs < 0.0) ringedMs = (System.nanoTime() - t0) / 1e6
                            // A state is recorded only when it differs from the last one, so
                            // repeated updates show once.
                            if (states.lastOrNull() != s) states.add(s)
                            // Every state message updates cid, so later commands use the latest
                            // call id seen.
                            cid = message.b.getString("cid")
                        }
                        "audio.stop" -> report.append("audio.stop; ")
                    }
                }
                // decline: reject while ringing; no leg is ever active.
                if (phase == 0 && mode == "decline" && states.lastOrNull() == "ringing") {
                    endSentAt = System.nanoTime()
                    send(Message("call.reject", JSONObject().put("cid", cid))); phase = 2
                }
                // outgoing: take the call once its id is known, then wait for "active".
                if (phase == 0 && mode == "outgoing" && cid != null && !takeSent) {
                    send(Message("call.take", JSONObject().put("cid", cid))); takeSent = true
                }
                if (phase == 0 && mode == "outgoing" && states.lastOrNull() == "active") phase = 1
                // Every other mode answers while ringing.
                if (phase == 0 && mode != "decline" && mode != "outgoing" && states.lastOrNull() == "ringing") {
                    send(Message("call.answer", JSONObject().put("cid", cid))); phase = 1
                }
                // Self-test a bit into the live call, before it ends.
                if (phase == 1 && mode == "selftest" && !selftestSent && downFrames >= 50) {
                    send(Message("selftest", JSONObject(), 2)); selftestSent = true
                }
                // After 250 frames (and the self-test, if any): a DTMF digit,
                // then the end of the call.
                if (phase == 1 && downFrames >= 250 && (mode != "selftest" || selftestDone)) {
                    send(Message("call.dtmf", JSONObject().put("cid", cid).put("d", "5")))
                    endSentAt = System.nanoTime()
                    // The remote mode ends the call on the phone side; every other mode sends
                    // call.end.
                    if (mode == "remote") {
                        // Hang up from the phone side.
                        TestConnectionService.endCurrent()
                    } else {
                        send(Message("call.end", JSONObject().put("cid", cid)))
                    }
                    phase = 2
                }
                // endedMs measures from the end request (or the reject in decline mode) to the
                // first "ended" state.
                if (phase == 2 && states.lastOrNull() == "ended") {
                    endedMs = (System.nanoTime() - endSentAt) / 1e6
                    // The short pause lets trailing messages such as audio.stop arrive before the
                    // loop stops at the next silent poll.
                    Thread.sleep(300)
                    phase = 3
                }
                if (phase == 3 && record == null) break
            }
            val h = app.hub.audio
            report.append("mode=$mode states=$states downFrames=$downFrames upFrames=$upFrames codec=$audioCodec ")
            report.append("ring→iPhone=%.1f ms; end→ended=%.1f ms; ".format(ringedMs, endedMs))
            // Hub averages are printed only when their count is positive, so nothing divides by
            // zero here.
            if (h.downFrames > 0) report.append("encode avg %.2f ms; ".format(h.encodeNanos / h.downFrames / 1e6))
            if (h.upFrames > 0) report.append("decode avg %.2f ms; ".format(h.decodeNanos / h.upFrames / 1e6))
            if (h.echoCount > 0) report.append("Android phone round trip (encode→link→decode→inject queue) avg %.1f ms over %d frames; ".format(h.echoNanos / h.echoCount / 1e6, h.echoCount))
            if (h.upLost > 0) report.append("uplink concealed ${h.upLost} frames; ")
            // The pause gives the hub time before lastTiming is read.
            Thread.sleep(400)
            report.append("timing: ${h.lastTiming}; ")
            report.append("helper=${app.hub.helper.lastInfo} stats=${app.hub.helper.lastStats}")
        } finally {
            // The test call is ended even after a failure or timeout, before the exclusive
            // transport is released.
            TestConnectionService.endCurrent()
            app.hub.setExclusive(null)
            memory.close()
            app.keys.restore(saved)
            app.keys.closePairing()
        }
        return report.toString()
    }

    /**
     * Two test clients at once: A answers a ringing test call, B takes it
     * over, then B ends it; after each step the call states each one saw are
     * reported.
     */
    private fun loopbackHandover(app: TetherApp): String {
        // Both clients are handshaken in turn against their own fresh pairing. Keys are restored
        // in finally.
        val saved = app.keys.snapshot()
        val report = StringBuilder()
        val a = LoopbackFake("Test A")
        val b = LoopbackFake("Test B")
        try {
            // Both pipes are made exclusive as one set before either connects.
            app.hub.setExclusiveSet(setOf(a.pipe, b.pipe))
            for (p in listOf(a, b)) {
                // Each client gets its own pairing and a new identity key.
                val pairing = app.keys.openPairing()
                val ident = P256.generate()
                val hs = CentralHandshake(ident, pairing.peripheralKey, pairing.token)
                app.hub.onTransport(p.pipe)
                p.pipe.toPeer(hs.hello())
                val r = hs.receive(p.pipe.next()!!)
                p.pipe.toPeer(r.second)
                hs.verifyFinish(r.first, p.pipe.next()!!)
                // The session is stored on the fake so its send can seal later messages.
                p.session = r.first
                // The sync says the client is up to date and names it with kind "test" and its own
                // name.
                p.send(Message("sync", JSONObject().put("sms", Long.MAX_VALUE / 2).put("calls", Long.MAX_VALUE / 2)
                    .put("contacts", app.contacts.version())
                    .put("codecs", JSONArray().put("opus"))
                    .put("client", JSONObject().put("kind", "test").put("name", p.name)), 1))
            }
            // The drain times let the syncs settle. The events are then cleared, so each reported
            // step shows only what it caused.
            a.drain(800)
            b.drain(10)
            a.events.clear(); b.events.clear()

            // Both clients see the same ringing test call. A answers using the cid it saw.
            TestConnectionService.ringIn(app, "5550199")
            a.drain(1500)
            b.drain(300)
            a.send(Message("call.answer", JSONObject().put("cid", a.cid)))
            a.drain(2500)
            b.drain(300)
            report.append("after A answers: A=${a.events} B=${b.events}; ")

            a.events.clear(); b.events.clear()
            // B takes over the call using the cid it recorded. A is drained afterward to show what
            // it saw of the handover.
            b.send(Message("call.take", JSONObject().put("cid", b.cid)))
            b.drain(2500)
            a.drain(300)
            report.append("after B takes: A=${a.events} B=${b.events}; ")

            a.events.clear(); b.events.clear()
            // B ends the call. Each drain call here is given a length (1500, then 300).
            b.send(Message("call.end", JSONObject().put("cid", b.cid)))
            b.drain(1500)
            a.drain(300)
            report.append("after B ends: A=${a.events} B=${b.events}")
        } finally {
            // The call is ended and the pipes are closed even if a step failed. The exclusive set
            // is cleared before the keys are restored.
            TestConnectionService.endCurrent()
            app.hub.setExclusiveSet(null)
            a.pipe.close(); b.pipe.close()
            app.keys.restore(saved)
            app.keys.closePairing()
        }
        return report.toString()
    }

    /**
     * In-memory transport: the test side feeds records to the hub with
     * [toPeer] and reads the hub's output back with [next].
     */
    internal class MemoryTransport : Transport {
        /**
         * The "memory" label is what the wake command uses to skip these transports.
         */
        override val label = "memory"
        override val address = "loopback"
        override val dry = true
        /**
         * Hub output arrives as raw chunks, and this reader reassembles them into whole records.
         */
        private val fromHub = RecordReader()
        private val written = LinkedBlockingQueue<ByteArray>()
        /**
         * Volatile, because close and write can run on different threads.
         */
        @Volatile private var closed = false

        private var onBytes: ((ByteArray, Int) -> Unit)? = null
        private var onClosed: (() -> Unit)? = null

        /**
         * The callbacks are only stored here. toPeer fails with a null-pointer error if it is
         * called before start.
         */
        override fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit) {
            this.onBytes = onBytes
            this.onClosed = onClosed
        }

        override fun write(bytes: ByteArray) {
            // A write after close throws IOException instead of queueing bytes.
            if (closed) throw IOException("closed")
            written.put(bytes)
        }
        /**
         * close runs onClosed only on the first call; later calls do nothing.
         */
        override fun close() { if (!closed) { closed = true; onClosed?.invoke() } }

        // Test side: hands one record to the hub, and reads the hub's output
        // back as records.
        fun toPeer(record: Record) {
            // The whole encoded record goes to the hub in a single onBytes call.
            val bytes = record.encoded()
            onBytes!!(bytes, bytes.size)
        }
        /**
         * A record already buffered is returned at once. Otherwise each chunk waits up to
         * timeoutSec, so a record split over several chunks can take longer, and a timeout returns
         * null.
         */
        fun next(timeoutSec: Long = 5): Record? {
            while (true) {
                fromHub.next()?.let { return it }
                val chunk = written.poll(timeoutSec, TimeUnit.SECONDS) ?: return null
                fromHub.append(chunk)
            }
        }
    }

    companion object {
        /**
         * Log tag used for every command's log line.
         */
        const val TAG = "Tether"
    }
}
