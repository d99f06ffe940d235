package com.ralvotec.relio

import java.util.concurrent.TimeoutException

/** One pairing attempt: dial the advertised doors until one answers or time runs out. */
object PairRun {
    /**
     * Everything the attempt touches goes through this, so the loop can run against a test clock
     * and fake doors.
     */
    interface Env {
        /** The doors currently seen. */
        fun doors(): List<PairDoor>
        /** A fallback target to try when no door shows up, or null. */
        fun hint(): Pair<String, Int>?
        /** True once the attempt should stop. */
        fun stopped(): Boolean
        fun now(): Long
        fun pause(ms: Long)
        fun onWifi(): Boolean
        fun pair(host: String, port: Int, limitMs: Long)
        fun log(line: String)
        /** Called for every door after a try that made progress. */
        fun stale(door: PairDoor)
    }

    /** How long to wait with no doors before asking for a hint. */
    const val HINT_AFTER_MS = 3000L
    /** Longest wait per target while several doors are up. */
    const val SILENT_MS = 6000L
    private const val OTHER_MAX = 3          // failures at one door before it is written off
    private const val LOOK_MS = 250L         // pause when nothing was tried
    private const val AGAIN_MS = 700L        // pause after a try

    private fun left(limitMs: Long, env: Env, start: Long) =
        limitMs - (env.now() - start)

    fun run(env: Env, limitMs: Long = 20000L): PairEnd {
        val start = env.now()
        val failures = HashMap<String, Int>()
        var refused = false
        var saw = false
        var gaveWord = false
        while (!env.stopped()) {
            if (left(limitMs, env, start) <= 0) {
                // Out of time: report the most telling reason.
                return when {
                    // Counted failures outrank a refusal, and a refusal outranks having merely
                    // seen a door.
                    failures.isNotEmpty() -> PairEnd.FAILED
                    refused -> PairEnd.CLOSED
                    saw -> PairEnd.TIMEOUT
                    env.onWifi() -> PairEnd.NOT_FOUND
                    else -> PairEnd.NO_WIFI
                }
            }
            val live = env.doors()
            // A door with OTHER_MAX failures is left out; one silence sets it straight to
            // OTHER_MAX.
            val alive = live.filter { failures.getOrDefault(it.service, 0) < OTHER_MAX }
            // Doors are up, but every one of them has failed too often.
            if (live.isNotEmpty()) saw = true
            if (live.isNotEmpty() && alive.isEmpty()) return PairEnd.FAILED
            var progress = false
            // No doors yet: ask once for a hint, after HINT_AFTER_MS.
            val nudge = if (live.isEmpty() && !gaveWord && env.now() - start >= HINT_AFTER_MS) {
                // Set before calling hint(), so a hint is asked for at most once even when it
                // returns null.
                gaveWord = true
                env.hint()
            } else null
            // The hint gets all the time left; REFUSED and OTHER only count as progress and mark
            // no door.
            if (nudge != null) when (one(env, nudge, left(limitMs, env, start))) {
                null -> return PairEnd.OK
                PairError.Kind.WRONG -> return PairEnd.WRONG
                PairError.Kind.SILENT -> return PairEnd.TIMEOUT
                else -> { progress = true }
            }
            for (door in alive) {
                val doorTargets = targets(door)
                // Each door gets one try per round; only REFUSED moves on to its next target in
                // the same round.
                for (target in doorTargets) {
                    if (left(limitMs, env, start) <= 0 || env.stopped()) break
                    // With several doors, cap each try so the others get a turn.
                    val wait = if (alive.size > 1) minOf(left(limitMs, env, start), SILENT_MS)
                               else left(limitMs, env, start)
                    when (val kind = one(env, target, wait)) {
                        null -> return PairEnd.OK
                        // A wrong PIN ends the attempt.
                        PairError.Kind.WRONG -> return PairEnd.WRONG
                        // Refused: go on with the next target of this door.
                        PairError.Kind.REFUSED -> {
                            refused = true
                            progress = true
                            continue
                        }
                        // No answer: with one door that is the end, otherwise write this door off.
                        PairError.Kind.SILENT ->
                            if (alive.size == 1) return if (failures.isEmpty()) PairEnd.TIMEOUT
                                                    else PairEnd.FAILED
                            else failures[door.service] = OTHER_MAX
                        // Count one more failure at this door.
                        PairError.Kind.OTHER -> failures.merge(door.service, 1, Int::plus)
                    }
                    progress = true
                    break
                }
            }
            // Every door has failed too often.
            if (alive.isNotEmpty() && live.all { failures.getOrDefault(it.service, 0) >= OTHER_MAX })
                return PairEnd.FAILED
            if (progress) {
                // Only the doors tried this round are marked.
                for (door in alive) env.stale(door)
            }
            // Never sleeps past the limit: with 300 ms left it pauses 300 ms, not 700; at least 1
            // ms.
            env.pause(minOf(if (progress) AGAIN_MS else LOOK_MS, maxOf(1L, left(limitMs, env, start))))
        }
        // Reached only when stopped() turns true.
        return PairEnd.TIMEOUT
    }

    /** Tries one target: null on success, otherwise the kind of failure. */
    private fun one(env: Env, target: Pair<String, Int>, limitMs: Long): PairError.Kind? {
        return try {
            env.pair(target.first, target.second, limitMs);
            null
        } catch (e: TimeoutException) {
            env.log("no answer")
            PairError.Kind.SILENT
        } catch (e: Throwable) {
            env.log(PairError.word(e))
            PairError.of(e)
        }
    }

    /** Loopback first, then the advertised addresses, at most four in all. */
    fun targets(door: PairDoor): List<Pair<String, Int>> =
        (listOf("127.0.0.1") + door.hosts.mapNotNull { it.hostAddress?.substringBefore('%') })
            .distinct().take(4).map { it to door.port }
}
