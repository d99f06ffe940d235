package com.ralvotec.relio.callsound

import android.os.Build
import app.tether.TetherApp
import app.tether.helper.FeatTap
import com.ralvotec.relio.RelioCallVerdicts
import org.json.JSONArray
import org.json.JSONObject

/**
 * What mode and listener the call-sound test would propose right now,
 * from what has been heard so far. Reads only.
 */
object CallSoundMode {
    const val BOTH = "auto+manual"
    const val PREF_MODE = "call_sound_test_mode"
    const val PREF_LISTENER = "call_sound_test_listener"

    /** Mode of the call-sound test, stored by its [wire] name. */
    enum class Mode(val wire: String) {
        AUTO("auto"),
        MANUAL("manual");

        companion object {
            /**
             * Null or an unknown name gives null.
             */
            fun of(s: String?): Mode? = entries.firstOrNull { it.wire == s }
        }
    }

    /**
     * [last] is the listener saved for iPhone calls, if any.
     *
     * [plans] and [again] are the air plans per listener, without and
     * with `all`; [plan] picks between them.
     */
    data class Proposal(
        val mode: Mode,
        val autoOk: Boolean,
        /** False when the Android side is blocked from listening. */
        val androidOk: Boolean,
        val listener: Listener?,
        val why: Why?,
        val byEar: List<String> = emptyList(),
        val last: Listener? = null,
        val plans: Map<Listener, AirPlan.Plan> = emptyMap(),
        val again: Map<Listener, AirPlan.Plan> = emptyMap(),
    ) {
        /** The plan for [by], from [again] when [all], else from [plans]. May be null. */
        fun plan(by: Listener, all: Boolean = false): AirPlan.Plan? =
            (if (all) again else plans)[by]

        fun json(): JSONObject = JSONObject()
            .put("mode", mode.wire)
            .put("autoOk", autoOk)
            .put("androidOk", androidOk)
            .apply {
                listener?.let { put("listener", it.wire) }
                why?.let { put("why", it.wire) }
                if (byEar.isNotEmpty()) put("byEar", JSONArray(byEar))
                last?.let { put("last", it.wire) }
                // Only the plans without `all` are written; [again] is left out.
                if (plans.isNotEmpty()) put("plan", AirPlan.json(plans))
            }
    }

    /** The reason behind a proposal. */
    enum class Why(val wire: String) {
        /** The helper reports no auto capability. */
        NO_AUTO("no-auto"),
        /** Not an iPhone call, and the Android side is blocked. */
        CANNOT_LISTEN("cannot-listen"),
        /** An iPhone call, but the Android side is blocked or every
         *  room source was last heard silent. */
        ANDROID_CANNOT_LISTEN("android-cannot-listen"),
        /** A recent "room" result proves the listener. */
        PROVED("proved"),
        /** Nothing proven yet; the iPhone mic is proposed. */
        HOLDING_IPHONE("holding-iphone"),
        MIC_DENIED("mic-denied");

        companion object {
            fun of(s: String?): Why? = entries.firstOrNull { it.wire == s }
        }
    }

    /**
     * The proposal for a call started [from] the given side, given the
     * [saved] mode, the helper's capabilities and the recorded [rooms].
     */
    fun propose(
        from: String,
        saved: Mode?,
        /** Null: the helper is not connected. */
        caps: Boolean?,
        /** Recorded room results. */
        rooms: List<CallSoundTestDatabase.Room>,
        /** Passed through to the proposal unchanged. */
        byEar: List<String> = emptyList(),
    ): Proposal {
        // The iPhone's own mic does not count toward blocking.
        val surface = rooms.filter { it.source != "iphone-mic" }
        val blocked = AirTest.blocked(surface)
        val phoneCall = from == "iphone"
        // A disconnected helper (null caps) does not rule out auto. An iPhone call stays
        // auto-capable even when the Android side is blocked.
        val autoOk = caps != false && (phoneCall || !blocked)
        // The saved mode applies only when auto is possible; otherwise the mode is always MANUAL.
        val mode = when {
            !autoOk -> Mode.MANUAL
            saved != null -> saved
            else -> Mode.AUTO
        }
        if (caps == false)
            // With no auto capability, androidOk is reported false whether or not the Android side
            // is blocked.
            return Proposal(mode, false, false, null, Why.NO_AUTO, byEar)
        // Android-side calls get no listener, and get a reason only when blocked.
        if (!phoneCall) return Proposal(
            mode, autoOk, !blocked,
            null, Why.CANNOT_LISTEN.takeIf { blocked }, byEar,
        )

        // True when the latest result of every room source is silent.
        val roomsSilent = FeatTap.ROOM_SOURCES.all {
            // A source with no results has no latest state, so it is not silent. With no room
            // sources at all, this is true.
            rooms.filter { r -> r.source == it }.maxByOrNull { r -> r.at }?.state == "silent"
        }
        // Latest "room" result from the iPhone mic or a room source.
        val room = rooms.filter {
            it.state == "room" &&
                (it.source == "iphone-mic" || it.source in FeatTap.ROOM_SOURCES)
        }.maxByOrNull { it.at }

        val (listener, why) = when {
            // Being blocked, or every room source being silent, outranks a proved "room" result.
            blocked || roomsSilent -> Listener.IPHONE_MIC to Why.ANDROID_CANNOT_LISTEN
            room != null -> room.source.let {
                (if (it == "iphone-mic") Listener.IPHONE_MIC else Listener.ANDROID_MIC) to Why.PROVED
            }
            else -> Listener.IPHONE_MIC to Why.HOLDING_IPHONE
        }
        return Proposal(mode, true, !blocked, listener, why, byEar)
    }

    fun save(app: TetherApp, mode: Mode, listener: Listener?) {
        runCatching {
            // The first apply is the scope function. The trailing apply() writes the edit. A null
            // listener leaves the stored one unchanged, and failures are dropped.
            app.prefs.edit().putString(PREF_MODE, mode.wire).apply {
                listener?.let { putString(PREF_LISTENER, it.wire) }
            }.apply()
        }
    }

    fun savedMode(app: TetherApp): Mode? = Mode.of(
        runCatching { app.prefs.getString(PREF_MODE, null) }.getOrNull()
    )

    /**
     * [propose] fed from the helper's hello, the recorded rooms, the
     * saved preferences and the cached air plans.
     */
    fun forApp(app: TetherApp, from: String): Proposal {
        val helper = app.hub.helper
        // Caps is true only when the helper's air caps have both "key" and "ear" set to true.
        val caps = if (!helper.connected) null else {
            val air = helper.hello?.optJSONObject("caps")?.optJSONObject("air")
            air != null && air.optBoolean("key") && air.optBoolean("ear")
        }
        val fingerprint = Build.FINGERPRINT.orEmpty()
        // A failed read counts as nothing heard.
        val database = runCatching { CallSoundTest.db(app) }.getOrNull()
        val rooms = runCatching { database?.rooms(fingerprint) }.getOrNull().orEmpty()
        val byEar = runCatching {
            AirHandoff.manualFirst(database?.fieldValue("air_resume"), fingerprint, System.currentTimeMillis())
        }.getOrDefault(emptyList())
        // A listener is read back only for iPhone calls.
        val saved = if (from == "iphone")
            Listener.of(runCatching { app.prefs.getString(PREF_LISTENER, null) }.getOrNull())
        else null
        val plans = plans(app)
        return propose(from, savedMode(app), caps, rooms, byEar)
            .copy(last = saved, plans = plans.first, again = plans.second)
    }

    /** Air plans without and with `all`, reused for up to [PLANS_MS]. */
    private fun plans(app: TetherApp): Pair<Map<Listener, AirPlan.Plan>, Map<Listener, AirPlan.Plan>> {
        // Until the helper has spoken, return empty maps without reading or replacing the cache.
        if (!AirPlan.helperSpoke(app)) return emptyMap<Listener, AirPlan.Plan>() to emptyMap()
        val now = HoldTest.clockMs()
        // Reuse the cached plans only within PLANS_MS after they were made; a negative gap, from
        // the clock going back, forces a fresh computation.
        kept?.let { if (now - it.at in 0..PLANS_MS) return it.plans to it.again }
        // A failed computation yields two empty maps, and that empty result is cached for the same
        // window as a real one.
        val fresh = runCatching { AirPlan.forApp(app) to AirPlan.forApp(app, true) }
            .getOrDefault(emptyMap<Listener, AirPlan.Plan>() to emptyMap())
        return fresh.also { kept = Kept(now, it.first, it.second) }
    }

    /** Whether the plan for the proposed listener is of kind [AirPlan.Kind.EAR]. */
    fun earOnly(app: TetherApp, from: String, all: Boolean, net: RelioCallVerdicts.Net?): Boolean {
        // Calls from other sides always use ANDROID_MIC. getValue throws if the returned map has
        // no plan for that listener.
        val by = if (from == "iphone") forApp(app, from).listener ?: Listener.IPHONE_MIC
        else Listener.ANDROID_MIC
        return AirPlan.forApp(app, all, net, setOf(by)).getValue(by).kind == AirPlan.Kind.EAR
    }

    /** Plans computed at [at]. */
    private class Kept(val at: Long, val plans: Map<Listener, AirPlan.Plan>, val again: Map<Listener, AirPlan.Plan>)

    /** Kept in memory only. */
    @Volatile
    private var kept: Kept? = null
    private const val PLANS_MS = 1500L
}
