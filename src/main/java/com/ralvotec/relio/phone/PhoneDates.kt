package com.ralvotec.relio.phone

import android.content.Context
import android.icu.text.DateFormat
import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.icu.util.ULocale
import android.text.format.DateUtils
import app.tether.R
import java.time.Instant
import java.time.ZoneId
import java.util.Date

/**
 * Locale-aware date and time text for the phone app. Times follow the
 * user's 12/24-hour preference; days group by calendar day with a localized
 * Today/Yesterday label; Persian locales use the Persian calendar.
 *
 * Stateless and Context-only. Formatting failures fall back to platform
 * formats instead of throwing.
 */
object PhoneDates {

    private fun locale(c: Context): ULocale {
        val loc = c.resources.configuration.locales[0]
        val u = ULocale.forLocale(loc)
        // Only the "fa" language switches to the Persian calendar; every other locale keeps its
        // default calendar.
        return if (loc.language == "fa") u.setKeywordValue("calendar", "persian") else u
    }

    private fun format(c: Context, skeleton: String, at: Long): String =
        runCatching {
            DateFormat.getInstanceForSkeleton(skeleton, locale(c))
                .format(Date(at))
        }.getOrElse {
            // Any skeleton failure yields the platform short date, so even a time or weekday
            // request falls back to a date.
            android.text.format.DateFormat.getDateFormat(c).format(Date(at))
        }

    private fun hours(c: Context): String =
        if (android.text.format.DateFormat.is24HourFormat(c)) "Hm" else "hm"

    /** Wall-clock time under the user's 12/24-hour preference. */
    fun time(c: Context, at: Long): String = format(c, hours(c), at)

    /**
     * Call-log row label: today's time, yesterday, this week's weekday,
     * or year+month+day for earlier calls.
     */
    fun row(c: Context, at: Long, now: Long = System.currentTimeMillis()): String =
        when (CallRows.day(at, now, ZoneId.systemDefault())) {
            CallRows.Day.TODAY -> time(c, at)
            CallRows.Day.YESTERDAY -> c.getString(R.string.pa_yesterday)
            CallRows.Day.THIS_WEEK -> format(c, "EEEE", at)
            CallRows.Day.EARLIER -> format(c, "yMd", at)
        }

    /**
     * Conversation-header label: a day clause with the clock time attached,
     * the time direction-isolated.
     */
    fun header(c: Context, at: Long, now: Long = System.currentTimeMillis()): String {
        val zone = ZoneId.systemDefault()
        return when (CallRows.day(at, now, zone)) {
            CallRows.Day.TODAY ->
                "${c.getString(R.string.pa_today)} ${iso(time(c, at))}"
            CallRows.Day.YESTERDAY ->
                "${c.getString(R.string.pa_yesterday)} ${iso(time(c, at))}"
            CallRows.Day.THIS_WEEK ->
                "${format(c, "EEEE", at)} ${iso(time(c, at))}"
            CallRows.Day.EARLIER -> {
                // Compares calendar years in the system zone, so a call from late December shows
                // its year once January starts.
                val sameYear = Instant.ofEpochMilli(at).atZone(zone).year ==
                    Instant.ofEpochMilli(now).atZone(zone).year
                // The hour skeleton is merged into the date skeleton, so the 12/24-hour preference
                // holds without a separate isolated time.
                format(c, (if (sameYear) "EEEMMMd" else "yMMMd") + hours(c), at)
            }
        }
    }

    /**
     * One-line event label: day or date plus the direction-isolated time.
     */
    fun event(c: Context, at: Long, now: Long = System.currentTimeMillis()): String {
        // Only today gets a word label here, because row() would return the clock time and repeat
        // it after the separator.
        val day = when (CallRows.day(at, now, ZoneId.systemDefault())) {
            CallRows.Day.TODAY -> c.getString(R.string.pa_today)
            else -> row(c, at, now)
        }
        // The isolate marks keep the time's digits and AM/PM from reordering against right-to-left
        // day text.
        return "$day \u00b7 ${iso(time(c, at))}"
    }

    // Wraps text in Unicode first-strong isolate marks.
    private fun iso(t: String): String = "\u2068$t\u2069"

    /**
     * A call duration as spelled-out units.
     */
    fun duration(c: Context, seconds: Int): String {
        val fmt = MeasureFormat.getInstance(locale(c), MeasureFormat.FormatWidth.WIDE)
        return runCatching {
            when {
                // Minutes are truncated and leftover seconds dropped: 3725 gives 1 hour, 2
                // minutes, and 125 gives 2 minutes.
                seconds >= 3600 -> fmt.formatMeasures(
                    Measure(seconds / 3600, MeasureUnit.HOUR),
                    Measure((seconds % 3600) / 60, MeasureUnit.MINUTE),
                )
                seconds >= 60 -> fmt.formatMeasures(
                    Measure(seconds / 60, MeasureUnit.MINUTE),
                )
                else -> fmt.formatMeasures(
                    Measure(seconds, MeasureUnit.SECOND),
                )
            }
        }.getOrElse { DateUtils.formatElapsedTime(seconds.toLong()) }
    }

    /**
     * An integer formatted with the current locale.
     */
    fun number(c: Context, n: Int): String =
        String.format(c.resources.configuration.locales[0], "%d", n)
}
