package app.tether.data

import org.json.JSONObject

/** The timing rules of the schedule, pure, no Android: so unit tests cover them. */
object ScheduleRules {
  /** What a tick must send: every item whose time has come, oldest first. */
  fun due(items: List<Scheduled>, now: Long): List<Scheduled> =
    items.filter { it.err == null && it.at <= now && now - it.at <= Scheduled.LATE_MS }
      .sortedBy { it.at }

  /** The stale items a tick reports as missed rather than sending. */
  fun missed(items: List<Scheduled>, now: Long): List<Scheduled> =
    items.filter { it.err == null && now - it.at > Scheduled.LATE_MS }

  /** What to arm the wakeup at: the earliest item, if any. */
  fun next(items: List<Scheduled>): Long? = items.filter { it.err == null }.minOfOrNull { it.at }

  /**
   * Why a replace must be refused, or null when it may go ahead. Refused once
   * the original is no longer in the schedule.
   */
  fun replaceRefused(items: List<Scheduled>, b: JSONObject): String? =
    if (
      b.optBoolean("replace") &&
        items.none { it.id == b.optString("id") }
    )
      /**
       * Only a replace can be refused; a new id with replace unset goes ahead. Items with err set
       * still count as present, so a failed text can still be replaced.
       */
      Scheduled.GONE
    else null

  /** The schedule after adding one, kept oldest first. */
  fun put(items: List<Scheduled>, s: Scheduled): List<Scheduled> =
    (items.filterNot { it.id == s.id } + s).sortedBy { it.at }
}
