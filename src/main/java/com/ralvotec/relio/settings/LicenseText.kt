package com.ralvotec.relio.settings

import android.content.Context
import app.tether.R
import org.json.JSONObject

object LicenseText {

    private const val DAY_MS = 86_400_000L

    /** What the licence summary says, as one sentence. [summary] is null when
     *  nothing has been read yet. */
    fun value(ctx: Context, summary: JSONObject?): String {
        if (summary == null) return ctx.getString(R.string.rd_not_read_yet)
        // A missing state counts as "unverified", which falls through to the verifiedAt check
        // below.
        when (summary.optString("state", "unverified")) {
            "unconfigured" -> return ctx.getString(R.string.st_lic_pending)
            "active" -> return ctx.getString(R.string.st_lic_active)
            "expired" -> return ctx.getString(R.string.st_lic_expired)
            "available" -> return ctx.getString(R.string.st_lic_available)
            "trial" -> {
                // validUntil is in seconds. When it is missing or 0, the plain trial text is
                // shown.
                val until = summary.optLong("validUntil", 0) * 1000
                if (until > 0) {
                    // Remaining days, rounded up.
                    val days = ((until - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS)
                        .coerceAtLeast(0)
                    // With 36 h left, (129,600,000 + 86,399,999) / 86,400,000 gives 2 days. An end
                    // already passed gives 0.
                    return ctx.resources.getQuantityString(R.plurals.st_lic_trial_days, days.toInt(), days.toInt())
                }
                return ctx.getString(R.string.st_lic_trial)
            }
            "perpetual" -> return ctx.getString(R.string.st_lic_perpetual)
        }
        // Any other state: unverified if it was ever verified, otherwise available.
        if (summary.has("verifiedAt")) return ctx.getString(R.string.st_lic_unverified)
        return ctx.getString(R.string.st_lic_available)
    }
}
