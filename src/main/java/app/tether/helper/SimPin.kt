/*
 * answers sim pin requests as json and never throws. request wraps answer, which checks slot and
 * sub against Net.subOf and reads the slot's state from the gsm.sim.state prop. it then reaches
 * the phone service by reflection to read the lock, toggle it or change the pin. service codes go
 * through outcome: success answers with a fresh lock read, failure re-reads the sim state. info
 * gives one text line per slot from the same reads.
 */
package app.tether.helper

import android.os.IBinder
import org.json.JSONObject

/**
 * sim form: read sim pin state, set the pin lock, change the pin. thin, tries shown as-is.
 */
object SimPin {
  /**
   * the code outcome reads as success; any other value is a tries count or a failure.
   */
  const val SUCCESS = Int.MAX_VALUE

  internal fun validPin(pin: String?): Boolean =
    pin != null && pin.length in 4..8 && pin.all { it in '0'..'9' }

  /**
   * gsm.sim.state holds one comma-separated entry per slot, e.g. "LOADED,ABSENT" gives slot 0
   * "ready" and slot 1 "absent"; a slot past the end also gives "absent".
   */
  internal fun stateOf(prop: String, slot: Int): String =
    when (prop.split(',').getOrNull(slot)?.trim()?.uppercase() ?: return "absent") {
      "LOADED", "READY" -> "ready"
      "PIN_REQUIRED" -> "pin"
      "PUK_REQUIRED", "PERM_DISABLED" -> "puk"
      "ABSENT", "" -> "absent"
      else -> "other"
    }

  /**
   * null means success. zero tries left means puk; e.g. code 2 gives ("wrong-pin", 2); negatives
   * give "failed" with no count.
   */
  internal fun outcome(code: Int): Pair<String, Int?>? = when {
    code == SUCCESS -> null
    code == 0 -> "puk" to 0
    code > 0 -> "wrong-pin" to code
    else -> "failed" to null
  }

  private fun refuse(why: String): JSONObject = JSONObject().put("ok", false).put("why", why)

  private fun simState(slot: Int): String = stateOf(
    runCatching {
      val p = ProcessBuilder("getprop", "gsm.sim.state").redirectErrorStream(true).start()
      try {
        // stdin is closed before reading; a failed start leaves "" through getOrDefault, which
        // stateOf maps to absent.
        p.outputStream.close()
        p.inputStream.bufferedReader().use { it.readText() }.trim().also { p.waitFor() }
      } finally { p.destroy() }
    }.getOrDefault(""), slot
  )

  /**
   * null when the service or stub class can't be reached; answer then refuses with "unsupported".
   */
  private fun telephony(): Any? = runCatching {
    val binder = Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java)
      .invoke(null, "phone")
    Class.forName("com.android.internal.telephony.ITelephony\$Stub")
      .getMethod("asInterface", IBinder::class.java).invoke(null, binder)
  }.getOrNull()

  private fun lockEnabled(tel: Any, sub: Int): Boolean? =
    runCatching { tel.javaClass.getMethod("isIccLockEnabled", Int::class.javaPrimitiveType!!).invoke(tel, sub) as Boolean }.getOrNull()

  /** outer try: no throw escapes */
  fun request(req: JSONObject): JSONObject = try { answer(req) } catch (e: Throwable) {
    // reflective invoke wraps what the service throws, so the cause's class name is reported when
    // there is one.
    refuse("failed").put("detail", (e.cause ?: e).javaClass.simpleName)
  }

  private fun answer(req: JSONObject): JSONObject {
    val slot = req.optInt("slot", -1); val sub = req.optInt("sub", -1)
    // optInt gives -1 when the key is missing, so an absent slot or sub is refused here.
    if (slot !in 0..1 || sub < 0) return refuse("bad-request")
    if (Net.subOf(slot) != sub) return refuse("no-sim")
    // read before the op, so "state" still answers on a locked sim.
    val state = simState(slot)
    val tel = telephony() ?: return refuse("unsupported")
    return when (val op = req.optString("op")) {
      "state" -> lockEnabled(tel, sub)
        ?.let { JSONObject().put("ok", true).put("slot", slot).put("sub", sub).put("enabled", it).put("state", state) }
        ?: refuse("unsupported").put("state", state)
      else -> {
        // lock and change need a ready sim; a pin or puk prompt comes back as "locked" with its
        // state.
        if (state != "ready") return refuse("locked").put("state", state)
        val pin = req.optString("pin").takeIf { validPin(it) } ?: return refuse("bad-request")
        val code: Int = when (op) {
          "lock" -> {
            // optBoolean would default to false, so a missing "on" must not silently turn the lock
            // off.
            if (!req.has("on")) return refuse("bad-request")
            val on = req.optBoolean("on")
            val method = runCatching { tel.javaClass.getMethod("setIccLockEnabled", Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, String::class.java) }
              .getOrNull() ?: return refuse("unsupported")
            method.invoke(tel, sub, on, pin) as Int
          }
          "change" -> {
            val new = req.optString("new").takeIf { validPin(it) } ?: return refuse("bad-request")
            val method = runCatching { tel.javaClass.getMethod("changeIccLockPassword", Int::class.javaPrimitiveType!!, String::class.java, String::class.java) }
              .getOrNull() ?: return refuse("unsupported")
            method.invoke(tel, sub, pin, new) as Int
          }
          else -> return refuse("bad-request")
        }
        // success reports the state read before the call; failure re-reads it, since a wrong pin
        // can move the sim to puk.
        val (why, tries) = outcome(code) ?: return answerCurrent(tel, sub, state, slot)
        refuse(why).apply { if (tries != null) put("tries", tries); put("state", simState(slot)); lockEnabled(tel, sub)?.let { put("enabled", it) } }
      }
    }
  }

  private fun answerCurrent(tel: Any, sub: Int, state: String, slot: Int): JSONObject =
    lockEnabled(tel, sub)
      ?.let { JSONObject().put("ok", true).put("slot", slot).put("sub", sub).put("enabled", it).put("state", state) }
      ?: refuse("unsupported").put("state", state)

  fun info(): String = (0..1).joinToString("\n") { slot ->
    val sub = Net.subOf(slot); val tel = telephony()
    "slot $slot: sub $sub, state ${simState(slot)}, lock ${if (sub >= 0 && tel != null) lockEnabled(tel, sub) else null}"
  }
}
