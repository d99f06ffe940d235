package app.tether.helper

/**
 * Opens a path by trying methods in order: each open is retried while
 * [OpenGate] says so, then judged. The first path kept wins; a
 * last-resort method is opened again only when none was kept.
 */
class PathOpener<C> internal constructor(
    /** What is being opened, used as the error prefix. */
    private val kind: String,
    private val gate: OpenGate,
    private val env: Env,
    private val open: (String) -> C,
    private val close: (C) -> Unit,
    private val judge: (String, C) -> Pair<InjectChoice.Verdict, String> =
        { _, _ -> InjectChoice.Verdict.KEEP to "" },
    private val describe: (Throwable) -> String = { "${it.javaClass.simpleName}: ${it.message}" },
    /**
     * Methods skipped once a last-resort method has been found.
     */
    private val onlyIfNothingElse: Set<String> = emptySet(),
    /** Rank among last-resort methods, lowest first; ties keep the order. */
    private val lastResortRank: (String) -> Int = { 0 },
) {
    data class Opened<C>(val method: String, val path: C, val why: String)

    /** Everything an attempt needs besides the system. */
    interface Env {
        /** Whether there is still something worth opening a path for. */
        fun alive(): Boolean

        /** One settle between attempts. */
        @Throws(InterruptedException::class)
        fun sleep(ms: Long)

        /** The current audio mode. */
        fun mode(): Int

        fun nowMs(): Long

        /** How long the app has been active. */
        fun activeForMs(): Long
    }

    /** The methods actually tried, in order. */
    val tried = ArrayList<String>()

    /**
     * First kept path wins; all errors go to [errors]. The why line
     * carries what was tried before it.
     */
    @Throws(InterruptedException::class)
    fun run(order: List<String>, errors: MutableList<String>): Opened<C>? {
        val notes = ArrayList<String>()
        // The first last-resort method and its note; set once one was found
        var laststand: Pair<String, String>? = null
        val acceptedLast = ArrayList<String>()
        for (method in order) {
            if (laststand != null && method in onlyIfNothingElse) {
                notes.add("$method: not tried (${laststand.first} opened)")
                continue
            }
            val cell = attempt(method, errors, notes) ?: continue
            // A judge that throws counts as KEEP with no gloss.
            val judged = runCatching { judge(method, cell) }
                .getOrDefault(InjectChoice.Verdict.KEEP to "")
            val gloss = judged.second.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
            when (judged.first) {
                InjectChoice.Verdict.KEEP ->
                    return Opened(method, cell, why(notes, "$method$gloss"))
                InjectChoice.Verdict.NEXT -> {
                    // Close failures are ignored; the next method is still tried.
                    runCatching { close(cell) }
                    errors.add("$kind:$method ${judged.second}, not the call's uplink")
                    notes.add("$method ${judged.second}, not the call's uplink")
                }
                InjectChoice.Verdict.LAST_RESORT -> {
                    // Closed, not kept: reopened below if nothing else is kept
                    runCatching { close(cell) }
                    // Only the first last-resort method gates the onlyIfNothingElse skips.
                    if (laststand == null) laststand = method to judged.second
                    acceptedLast.add(method)
                    notes.add("$method: no route reported")
                }
            }
        }
        laststand ?: return null
        // Lowest rank wins, and a rank that throws counts as 0. Ties go to the earliest in order.
        // Example: ranks a=2, b=1, c=1 pick b.
        val stand = acceptedLast.withIndex()
            .minWith(
                compareBy<IndexedValue<String>>(
                    { runCatching { lastResortRank(it.value) }.getOrDefault(0) },
                    { it.index },
                )
            )
            .value
        // It was closed when judged, so it is opened again. That open can fail, and then nothing
        // is returned.
        val cell = attempt(stand, errors, notes) ?: return null
        return Opened(
            stand,
            cell,
            why(
                notes,
                "$stand (no other method was routed to the call; Android reported no route " +
                    "for it: used anyway, as 1.1.0 did)"
            ),
        )
    }

    /** One open of [method], retried while the gate allows it. */
    @Throws(InterruptedException::class)
    private fun attempt(method: String, errors: MutableList<String>, notes: MutableList<String>): C? {
        // Each method is recorded once, even when reopened as the last resort.
        if (method !in tried) tried.add(method)
        // Once nothing is alive, the attempt ends with null and records no error.
        while (env.alive()) {
            try {
                return open(method)
            } catch (e: Throwable) {
                val err = describe(e)
                // The gate matches on the described text, so a different describe changes what is
                // retried.
                if (gate.retry(method, err, env.mode(), env.nowMs(), env.activeForMs())) {
                    // One settle before trying again
                    env.sleep(30L)
                    continue
                }
                errors.add("$kind:$method $err")
                notes.add("$method: $err")
                return null
            }
        }
        return null
    }

    // Example: notes "a: err" and "b: err" with chosen "c" give "a: err; b: err → c".
    private fun why(notes: List<String>, chosen: String) =
        if (notes.isEmpty()) chosen else notes.joinToString("; ") + " \u2192 " + chosen
}
