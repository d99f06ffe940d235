package com.ralvotec.relio.phone

import app.tether.TetherApp

/** The phone's active SIMs as the phone screens show them. */
object SimLines {

    /** The active SIMs in slot order; a demo's own lines while one runs; empty when they can't be read. */
    fun read(app: TetherApp): List<SimLine> {
        PhoneDemo.active?.let { return it.lines }
        return runCatching {
            app.sims.sims().map { SimLine(it.getInt("sub"), it.optInt("slot"), it.optString("name")) }
                .sortedBy { it.slot }
        }.getOrDefault(emptyList())
    }

    /** The short mark of the SIM [sub] names, such as "1" or "2"; null with one line or none, or for a SIM not among [lines]. */
    fun mark(sub: Int?, lines: List<SimLine>): String? {
        if (sub == null || lines.size < 2) return null
        val line = lines.firstOrNull { it.sub == sub } ?: return null
        return (line.slot + 1).toString()
    }

    /** The SIM's own name, or [numbered] with its slot number counted from 1. */
    fun title(line: SimLine, numbered: (Int) -> String): String =
        line.name.takeIf { it.isNotBlank() } ?: numbered(line.slot + 1)
}
