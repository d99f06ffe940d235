package app.tether.core

import org.json.JSONArray

/** Split [items] into pages each under [maxWeight] by [weight]. Greedy:
    close the page when adding the next would exceed, but always take at
    least one item per page so a single oversize entry still gets a page. */
fun <T> paginate(items: List<T>, maxWeight: Int, weight: (T) -> Int): List<List<T>> {
    val pages = ArrayList<List<T>>()
    var cur = ArrayList<T>()
    var weightSoFar = 0
    for (item in items) {
        val w = weight(item)
        // The isNotEmpty check lets an oversize item open its own page. For example, weights 50,
        // 60, 30 with max 100 give [50] and [60, 30].
        if (cur.isNotEmpty() && weightSoFar + w > maxWeight) {
            pages.add(cur); cur = ArrayList(); weightSoFar = 0
        }
        cur.add(item); weightSoFar += w
    }
    // Empty input yields one empty page, never zero pages.
    if (cur.isNotEmpty() || pages.isEmpty()) pages.add(cur)
    return pages
}

/** Digit-normalized key for phone dedup: Arabic-Indic and Extended
    Arabic-Indic digits fold to ASCII, all other non-digits drop, then keep
    the trailing 9 digits. Shorter than 9 keys on whatever was there. */
fun numberKey(s: String): String {
    val folded = StringBuilder(s.length)
    for (ch in s) {
        val c = ch.code
        folded.append(when {
            c in 0x0660..0x0669 -> ('0' + (c - 0x0660))   // Arabic-Indic
            c in 0x06F0..0x06F9 -> ('0' + (c - 0x06F0))   // Extended Arabic-Indic
            else -> ch
        })
    }
    val digits = folded.filter { it in '0'..'9' }.toString()
    // For example, "+1 (555) 010-1234" folds to 15550101234 and keys as "550101234".
    return digits.takeLast(9)
}

/** Pack ids into [[first,last],…] runs of consecutive values.
    Input need not be sorted or deduplicated. */
fun idRanges(ids: List<Long>): JSONArray {
    val out = JSONArray()
    var lo = -1L; var hi = -1L
    for (id in ids.sorted()) {
        // A value of -1 in lo marks that no run is open yet.
        if (lo < 0) { lo = id; hi = id; continue }
        if (id == hi) continue            // duplicate id, not a new run
        // For example, [3, 1, 2, 2, 7] gives [[1, 3], [7, 7]].
        if (id != hi + 1) {
            out.put(JSONArray().put(lo).put(hi)); lo = id
        }
        hi = id
    }
    if (lo >= 0) out.put(JSONArray().put(lo).put(hi))
    return out
}
