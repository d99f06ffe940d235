package app.tether.data

import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.telecom.TelecomManager

import app.tether.TetherApp
import app.tether.adb.Adb

import org.json.JSONObject

/** Carrier USSD through the system Phone app: the code is placed as a call with
 *  TelecomManager on the SIM's account, and the dialog it opens is read with
 *  uiautomator dumps and answered with input events over the ADB link. */
class UssdDialer(private val app: TetherApp) {

    /** Whether the ADB link to the phone is up. */
    fun available(): Boolean = runCatching { Adb.get(app).ensureConnected() }.getOrDefault(false)

    /** Run a shell command on the phone over the link. */
    private fun sh(cmd: String): String = app.adbShell(cmd)

    /** Where uiautomator writes the screen dump on the phone */
    private val tmp = "/data/local/tmp/tether_ussd.xml"

    /** Keeps the phone's screen on while a menu waits for a reply; null otherwise */
    private var screen: PowerManager.WakeLock? = null

    /** Release any held screen lock and, with on, take a new one that times
     *  out after MENU_SCREEN_MS. */
    @Synchronized private fun holdScreen(on: Boolean) {
        val held = screen
        // The lock is not reference counted; it is released only while still held, since its
        // timeout may already have ended it.
        if (held != null && held.isHeld) held.release()
        screen = null
        if (!on) return
        screen = app.getSystemService(PowerManager::class.java)!!
            .newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "tether:ussd-menu",
            )
            .apply { setReferenceCounted(false); acquire(MENU_SCREEN_MS) }
    }

    /** One dump of the phone's screen, or "" when it fails */
    private fun dump(): String = runCatching {
        // Dump output is discarded so only the file's XML comes back; the file is removed so a
        // failed dump never returns an older screen.
        sh("input keyevent KEYCODE_WAKEUP; uiautomator dump $tmp >/dev/null 2>&1; cat $tmp; rm -f $tmp")
    }.getOrDefault("")

    /** Dump the screen until ok accepts it, up to tries times 400 ms apart;
     *  the last dump either way. */
    private fun dumpUntil(tries: Int = 8, ok: (String) -> Boolean): String {
        var last = ""
        repeat(tries) { i ->
            last = dump()
            if (ok(last)) return last
            // No sleep after the last try: 8 tries wait about 2.8 s in all.
            if (i < tries - 1) Thread.sleep(400)
        }
        return last
    }

    private fun tap(p: Pair<Int, Int>) { sh("input tap ${p.first} ${p.second}") }

    /** Dial the code on the SIM's account and wait for the carrier's answer */
    fun dial(code: String, sub: Int?): JSONObject {
        if (!UssdCode.valid(code)) {
            return JSONObject().put("ok", false).put("err", "Not a carrier code (like *123#)")
        }
        return try {
            // Dialogs already open on the phone are closed first, up to three
            repeat(3) {
                // The window list is read again each time, so up to three stacked dialogs are
                // closed.
                if (UssdScreen.openPhoneDialogs(sh("dumpsys window windows")) > 0)
                    closeOpenDialog()
            }
            val extras = Bundle()
            // With no account for sub the extras stay empty and placeCall picks the account.
            app.sims.accountFor(sub)?.let {
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
            }
            app.getSystemService(TelecomManager::class.java)!!
                .placeCall(Uri.fromParts("tel", code, null), extras)
            // No earlier screen: the first answer shown counts.
            await(null)
        } catch (e: Throwable) {
            JSONObject().put("ok", false).put("err", e.message ?: e.javaClass.simpleName)
        }
    }

    /** Send a reply to the menu open on the phone */
    fun reply(text: String): JSONObject {
        if (!UssdScreen.validReply(text))
            return JSONObject().put("ok", false).put("err", "A reply is digits, * or #")
        return try {
            // This screen is kept so await can tell the carrier's new answer from the menu already
            // shown.
            val before = dumpUntil { UssdScreen.centre(it, null) != null }
            val field = UssdScreen.centre(before, null)
                ?: return JSONObject().put("ok", false)
                    .put("err", "No carrier menu is open (it may have timed out)")
            val shown = UssdScreen.text(before)
            tap(field)
            // Single quotes keep * and # from being read by the shell.
            sh("input text '$text'")
            // The send button is button1; without it, Enter sends
            val send = UssdScreen.centre(dump(), "button1")
            if (send != null) tap(send) else sh("input keyevent KEYCODE_ENTER")
            await(shown, text)
        } catch (e: Throwable) {
            JSONObject().put("ok", false).put("err", e.message ?: e.javaClass.simpleName)
        }
    }

    /** End the open menu: its negative button on the phone, so no session is
     *  left waiting there, or back with the keyboard if it has no such button */
    fun cancel() {
        // Done first so the screen lock is dropped even when the dump or tap fails.
        holdScreen(false)
        try {
            val xml = dumpUntil(4) { UssdScreen.centre(it, "button2") != null }
            val p = UssdScreen.centre(xml, "button2")
            if (p != null) tap(p) else sh("input keyevent KEYCODE_BACK")
        } catch (_: Throwable) {}
    }

    /** Close a dialog that shows text on the phone: a question with its
     *  negative button (button2), anything else with button1, and with back
     *  when that button is missing. */
    private fun closeOpenDialog() {
        val xml = dump()
        if (UssdScreen.text(xml) == null) return
        val p = UssdScreen.centre(xml, if (UssdScreen.waitsForReply(xml)) "button2" else "button1")
        if (p != null) tap(p) else sh("input keyevent KEYCODE_BACK")
    }

    /** Wait up to 25 seconds for the phone to show the carrier's answer;
     *  AnswerWatch tells it apart from the screen shown before the reply */
    private fun await(previous: String?, typed: String? = null): JSONObject {
        // elapsedRealtime is unaffected by wall-clock changes; each pass sleeps first, so the
        // first dump comes 300 ms in.
        val stop = SystemClock.elapsedRealtime() + 25_000
        val watch = AnswerWatch(previous, typed)
        while (SystemClock.elapsedRealtime() < stop) {
            Thread.sleep(300)
            val xml = dump()
            // see gives null until a screen counts as the answer.
            val text = watch.see(xml) ?: continue
            return if (UssdScreen.waitsForReply(xml)) {
                // The menu waits for a reply: keep the screen on and report an
                // open session (cancel() ends it).
                holdScreen(true)
                JSONObject().put("ok", true).put("text", text).put("session", true)
            } else {
                holdScreen(false)
                // Terminal: tap (positive, OK) if present, else back.
                val p = UssdScreen.centre(xml, "button1")
                if (p != null) tap(p) else sh("input keyevent KEYCODE_BACK")
                JSONObject().put("ok", true).put("text", text)
            }
        }
        holdScreen(false)
        // When the watch kept a last text, the timeout still answers ok with it; only otherwise is
        // a leftover dialog closed and an error given.
        if (watch.last.isNotEmpty()) return JSONObject().put("ok", true).put("text", watch.last)
        try { closeOpenDialog() } catch (_: Throwable) {}
        return JSONObject().put("ok", false).put("err", "The carrier did not answer in 25 seconds")
    }

    companion object {
        /**
         * Two minutes, the screen lock's timeout.
         */
        const val MENU_SCREEN_MS = 120000L
    }
}
