/*
 * Keeps the schedule as a JSON array in preferences and points one alarm at the earliest item that
 * has no error. put, remove and fail each reread the list under the instance lock, change it
 * through ScheduleRules and hand it to save, which writes it, re-arms the alarm and calls
 * PhoneState.changed, ignoring any failure there.
 */
package app.tether.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import app.tether.TetherApp
import app.tether.adb.Adb
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.phone.PhoneState
import org.json.JSONArray
import org.json.JSONObject

/** The phone keeps the schedule: its own alarms fire the texts. */
class ScheduledSms(private val app: TetherApp) {
  private val prefs = RelioState.prefs(app, "scheduled_sms")

  @Synchronized
  fun list(): List<Scheduled> = try {
    val a = JSONArray(prefs.getString("items", "[]"))
    (0 until a.length()).map { Scheduled.of(a.getJSONObject(it)) }
  } catch (_: Throwable) {
    // Unreadable stored data reads as an empty schedule, and the next save overwrites it.
    emptyList()
  }

  @Synchronized
  private fun save(items: List<Scheduled>) {
    prefs.edit().putString("items", JSONArray(items.map { it.json() }).toString()).apply()
    arm(items)
    runCatching { PhoneState.changed() }
  }

  @Synchronized
  fun put(s: Scheduled) {
    // With exact_asked defaulting to 0, the first put that finds exact alarms off and ADB paired
    // always asks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      app.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == false &&
      app.prefs.getBoolean("adb_paired", false) &&
      // ask at most once every six hours
      System.currentTimeMillis() - prefs.getLong("exact_asked", 0) > 6 * 3600_000
    ) {
      // Exact alarms are off but ADB is paired: grant the permission back through it.
      prefs.edit().putLong("exact_asked", System.currentTimeMillis()).apply()
      Log.i("Tether", "scheduled sms: exact alarms ${runCatching { Adb.allowExactAlarms(app) }.getOrNull()?.trim()}")
    }
    // ScheduleRules.put drops any stored item with the same id, so a put with an existing id
    // replaces it.
    save(ScheduleRules.put(list(), s))
  }

  @Synchronized
  fun remove(id: String) = save(list().filterNot { it.id == id })

  /**
   * The failed item stays stored with err set, and ScheduleRules.next skips it, so it no longer
   * arms the alarm.
   */
  @Synchronized
  fun fail(s: Scheduled, err: String) = save(ScheduleRules.put(list(), s.copy(err = err)))

  fun json(): JSONObject = JSONObject().put("items", JSONArray(list().map { it.json() }))

  /** Arm the next wakeup, exact when the system allows it. */
  fun arm(items: List<Scheduled> = list()) {
    val am = app.getSystemService(AlarmManager::class.java) ?: return
    // The same request code and intent match the earlier PendingIntent, so setting replaces the
    // one wakeup and cancel clears it.
    val pi = PendingIntent.getBroadcast(
      app, 0, Intent(app, ScheduledSmsReceiver::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val next = ScheduleRules.next(items)
    if (next == null) {
      am.cancel(pi)
      return
    }
    // Below Android 12 exact alarms need no grant.
    val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
    // SecurityException: exact alarms were revoked after the check.
    try {
      if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
      else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
    } catch (_: SecurityException) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
    }
    Log.i("Tether", "scheduled sms: next at $next (${if (exact) "exact" else "inexact"}), ${items.size} kept")
  }
}
