package app.tether.data

import org.json.JSONObject

/**
 * A text the user scheduled on the phone, still waiting for its time.
 */
data class Scheduled(
  val id: String,
  val to: String,
  val body: String,
  /** epoch ms */
  val at: Long,
  /** the SIM it sends from, pinned so a later SIM switch cannot change it */
  val sub: Int?,
  /** why it will never send; null while it is still good */
  val err: String? = null,
) {
  /**
   * Null sub and err are left out, so of() reads them back as null.
   */
  fun json(): JSONObject =
    JSONObject().put("id", id).put("to", to).put("body", body).put("at", at)
      .apply { sub?.let { put("sub", it) } }
      .apply { err?.let { put("err", it) } }

  companion object {
    /** Past this much lateness a text is reported missed, not sent. */
    const val LATE_MS = 60 * 60_000L
    /** Texts beyond 400 days ahead are rejected as bad input. */
    const val MAX_AHEAD_MS = 400L * 24 * 3600_000L
    /** The longest text accepted. */
    const val MAX_BODY = 5000

    const val MISSED = "missed: the Android phone was off or asleep at its time"
    const val GONE = "gone: this text was already sent or removed"
    const val NO_SIM = "sim: the SIM chosen for this text is not active"

    /**
     * Missing fields read as empty text or 0.
     */
    fun of(o: JSONObject) = Scheduled(
      id = o.optString("id"),
      to = o.optString("to"),
      body = o.optString("body"),
      at = o.optLong("at"),
      sub = if (o.has("sub")) o.getInt("sub") else null,
      err = o.optString("err").ifEmpty { null },
    )

    /** Refuse before anything is stored. */
    fun invalid(b: JSONObject, now: Long): String? = when {
      b.optString("id").length !in 1..64 -> "bad id"
      b.optString("to").isBlank() -> "empty recipient"
      b.optString("body").isEmpty() -> "empty text"
      b.optString("body").length > MAX_BODY -> "text too long"
      // A missing at reads as 0 and is refused. A past time passes and is then due or missed. The
      // cap is 400 days, 34,560,000,000 ms ahead of now.
      b.optLong("at") <= 0 || b.optLong("at") > now + MAX_AHEAD_MS -> "bad time"
      else -> null
    }
  }
}
