package app.tether.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A scrubbed text report of named sections and captured logs, bounded to a maximum size.
 *
 * Every line goes through the scrubber, and the whole report goes through it once more at the end.
 * Captured logs are cut from their oldest end to fit the size bound.
 */
class ProblemReport(
    private val app: String,
    private val created: String,
    private val scrubber: ReportScrubber = ReportScrubber(),
    private val maxBytes: Int = MAX_BYTES,
) {
    private class Section(val title: String, val lines: MutableList<String>, val log: Boolean)
    private val sections = mutableListOf<Section>()

    /** Named, known fields. */
    fun section(title: String): Writer {
        val section = Section(title, mutableListOf(), log = false)
        sections += section
        return Writer(section.lines)
    }

    /** A captured list - droppable from its OLDEST end if the report has to be bent to fit. */
    fun log(title: String, lines: List<String>) {
        // Lines are scrubbed on capture. An empty list becomes "(empty)" so the section is never
        // blank.
        sections += Section(title, lines.map(scrubber::scrub).toMutableList().ifEmpty { mutableListOf("(empty)") }, log = true)
    }

    inner class Writer(private val out: MutableList<String>) {
        fun kv(key: String, value: Any?): Writer {
            // Null, blank or the literal "null" all show as a dash.
            out += scrubber.scrub("$key: ${value?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: "–"}")
            return this
        }
        /**
         * Multi-line text is split so that each line is scrubbed on its own.
         */
        fun line(text: String): Writer { text.lines().forEach { out += scrubber.scrub(it) }; return this }
        fun lines(text: List<String>): Writer { text.forEach(::line); return this }
    }

    fun build(): String = build(maxBytes)

    /** `maxBytes` is the TOTAL size, header included - `build()` never exceeds its bound either. */
    fun build(maxBytes: Int): String {
        // Encoded size plus one byte for the newline.
        fun bytes(line: String): Int = line.toByteArray().size + 1

        val header = listOf(
            TITLE,
            "App: $app",
            "Created: $created",
            PRIVACY,
        )
        // Fixed parts are spent first; the logs share what is left.
        val fixed = sections.filterNot(Section::log)
        val logs = sections.filter(Section::log)
        // Header, each section's blank and title lines, and all fixed lines come first, with 200
        // bytes held back per log. The budget can go negative.
        var budget = maxBytes - header.sumOf(::bytes) - sections.sumOf { bytes("") + bytes("## ${it.title}") } -
            fixed.sumOf { it.lines.sumOf(::bytes) } - 200 * logs.size
        val shown = HashMap<Section, List<String>>()
        // Smallest logs first: a small log uses less than its even share and leaves the rest to
        // larger ones. Example: budget 900 and logs of 100, 500 and 2000 bytes give shares of 300,
        // then 400, then about 400.
        for ((i, s) in logs.sortedBy { l -> l.lines.sumOf(::bytes) }.withIndex()) {
            // A negative budget clamps to zero, so the log shows only its left-out note.
            val slice = maxOf(0, budget / (logs.size - i))
            val taken = ArrayDeque<String>()
            // Newest lines first, as many as fit in this log's share.
            var cost = 0
            for (line in s.lines.asReversed()) {
                val next = cost + bytes(line)
                // Stops at the first line that does not fit, so the kept lines are one unbroken
                // newest run.
                if (next > slice) break
                taken.addFirst(line)
                cost = next
            }
            val cut = s.lines.size - taken.size
            // The note is not counted against the budget.
            if (cut > 0) taken.addFirst("($cut older lines left out to keep the report small)")
            shown[s] = taken.toList()
            budget -= cost
        }
        val out = StringBuilder()
        header.forEach { out.append(it).append('\n') }
        for (section in sections) {
            out.append("\n## ").append(section.title).append('\n')
            // Fixed sections have no entry in shown and print in full.
            for (l in shown[section] ?: section.lines) out.append(l).append('\n')
        }
        // The scrubber runs over the whole report once more.
        val scrubbed = scrubber.scrub(out.toString())
        val raw = scrubbed.toByteArray()
        if (raw.size <= maxBytes) return scrubbed
        // Never more than the bound, and never a half line.
        val note = "(cut to $maxBytes bytes)\n"
        val head = String(raw, 0, maxOf(0, maxBytes - note.toByteArray().size)).let { it.substring(0, maxOf(0, it.lastIndexOf('\n') + 1)) }
        return head + note
    }

    companion object {
        const val MAX_BYTES = 1_000_000
        const val TITLE = "=== Tether problem report ==="
        const val PRIVACY = "Privacy: phone numbers, names, message text, e-mail, addresses and keys are removed. Check before posting."

        /**
         * Locale.US keeps the digits ASCII. xxx prints the offset as +HH:MM.
         */
        fun created(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xxx", Locale.US)
                .format(Instant.ofEpochMilli(epochMs).atZone(zone))

        fun appLine(versionName: String, versionCode: Long, which: String) = "Tether $versionName ($versionCode) · $which"
    }
}
