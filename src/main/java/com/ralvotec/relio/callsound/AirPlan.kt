/*
 * Decides, for each listener, which call-audio methods to try next over the microphone path and
 * which over the earpiece path, based on stored test evidence. Read gathers helper capabilities,
 * evidence rows, the fingerprint, the app version and resume state once, and input turns them into
 * an Input for one listener and test mode. make then filters the allowed methods, sets aside those
 * that already have a result, reorders the rest by their history and splits them into capped
 * lists. forStart and replanned adjust a plan once the caller knows whether a handoff is possible,
 * and callDevice and onDevice read the current audio outputs and call route.
 */
package com.ralvotec.relio.callsound

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telecom.CallAudioState
import app.tether.TetherApp
import app.tether.helper.CallFwd
import app.tether.helper.MethodOrder
import app.tether.helper.MicPath
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.RelioCallVerdicts.Net
import com.ralvotec.relio.callsound.MethodEvidence.Evidence
import com.ralvotec.relio.callsound.MethodEvidence.Outcome
import org.json.JSONArray
import org.json.JSONObject

object AirPlan {
    /**
     * Evidence sources that mine counts; rows from any other source are ignored by every count
     * here.
     */
    private val TESTS = setOf(
        "air-test",
        "hold-test",
        "twin-test",
    )
    /**
     * Outcomes counted as refusals by refusedCalls and weighed by lastRefused.
     */
    private val REFUSED = setOf(
        Outcome.OPEN_REFUSED, Outcome.MISROUTED, Outcome.NEVER_PLAYED,
    )
    /**
     * Any of these marks the method as having opened; the latest one resets the refusal count in
     * refusedCalls.
     */
    private val OPENED = setOf(
        Outcome.AIR_HEARD, Outcome.AIR_UNCLEAR, Outcome.AIR_NONE,
        Outcome.HOLD_HEARD, Outcome.HOLD_UNCLEAR, Outcome.HOLD_NONE,
        Outcome.TWIN_HEARD, Outcome.TWIN_UNCLEAR, Outcome.TWIN_NONE,
    )
    private val UNCLEAR = setOf(
        Outcome.AIR_UNCLEAR, Outcome.HOLD_UNCLEAR, Outcome.TWIN_UNCLEAR,
    )
    private val HEARD = setOf(Outcome.HOLD_HEARD, Outcome.AIR_HEARD, Outcome.TWIN_HEARD)
    private val WRONG = setOf(Outcome.HOLD_NONE, Outcome.MISROUTED, Outcome.NEVER_PLAYED)
    /**
     * word looks only at these outcomes, so AIR_NONE and the unclear outcomes never change it.
     */
    private val WORDS = HEARD + WRONG

    private val WIRED = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
    )
    /**
     * Output types counted as a call device by callDevice and onDevice; WIRED is the subset that
     * counts as on-device even when SCO is off.
     */
    val CALL_DEVICES: Set<Int> = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
    )

    /**
     * Threshold: at least this many distinct calls of refusals, silent results or unclear results
     * make a method settled or doubtful.
     */
    const val CALLS = 2

    /**
     * Cap on the size of the mic, ear and next lists and of the hand-picked list.
     */
    const val MAX = 3

    const val NO_METHOD = "no-method"

    enum class Kind(val wire: String) {
        MIC("mic"),
        MIC_EAR("mic-ear"),
        EAR("ear"),
        DONE("done"),
        NONE("none");

        companion object {
            /**
             * Returns null for a null or unknown wire value.
             */
            fun of(wire: String?): Kind? = entries.firstOrNull { it.wire == wire }
        }
    }

    data class Plan(
        val kind: Kind,
        val mic: List<String>,
        val ear: List<String>,
        val done: List<String>,
        val next: List<String> = emptyList(),
    ) {
        /**
         * True when neither path has anything to try, even if done lists settled methods.
         */
        val empty: Boolean get() = mic.isEmpty() && ear.isEmpty()
        /**
         * next is not written to the JSON.
         */
        fun json(): JSONObject = JSONObject()
            .put("kind", kind.wire)
            .put("mic", JSONArray(mic))
            .put("ear", JSONArray(ear))
            .put("done", JSONArray(done))
    }

    data class Fwd(
        val off: Boolean = false,
        val micOpen: Boolean = false,
        val device: Boolean = false,
        val role: Boolean = false,
    ) {
        /**
         * Example: off true, mic not open, a call device present but the role not held gives
         * false; with no call device the role does not matter.
         */
        val ok: Boolean get() = off && !micOpen && (!device || role)
    }

    enum class Test { AUTO, MANUAL, PARTNER }

    class Input(
        val test: Test,
        val listener: Listener,
        val order: List<String>,
        val allowed: Collection<String>,
        val decided: Set<String> = emptySet(),
        val rows: List<MethodEvidence.Evidence> = emptyList(),
        val fingerprint: String = "",
        val app: Long = 0,
        val fwd: Fwd = Fwd(),
        val resume: List<String> = emptyList(),
        val manual: List<String> = emptyList(),
        val all: Boolean = false,
        val sdk: Int = 33,
        val works: Set<String> = emptySet(),
    )

    /**
     * Returns NONE when no allowed method remains, DONE when every remaining method already has a
     * result, EAR for manual tests and MIC for partner tests; automatic tests get MIC, EAR or
     * MIC_EAR depending on which lists are filled.
     */
    fun make(i: Input): Plan {
        // Before Android 12 only telephony_tx is tried.
        val forced = (
            if (i.sdk < 31) {
                listOf("telephony_tx")
            } else {
                ((if (i.test == Test.MANUAL) i.manual else emptyList()) + i.resume + i.order).distinct()
            }
            ).filter { it in i.allowed }

        /**
         * Manual tests make no further use of this set; partner and automatic tests keep excluded
         * methods off the mic list.
         */
        val excluded = (
            if (i.test == Test.PARTNER) TwinProbe.excluded(forced)
            else AirProbe.excluded(forced, i.listener, i.fwd)
            ).toSet()
        val probable = if (i.test == Test.PARTNER) {
            forced.filter { it !in excluded }
        } else {
            forced
        }
        /**
         * Example: on SDK 30 with telephony_tx missing from allowed, forced is empty and the plan
         * is NONE.
         */
        if (probable.isEmpty()) return Plan(Kind.NONE, emptyList(), emptyList(), emptyList())

        val need = if (i.test == Test.MANUAL) i.manual.toSet() else emptySet()
        /**
         * Settled by a decision, by CALLS refused calls or, in automatic tests, by CALLS silent
         * calls or a heard forwarding method.
         */
        val resting = probable.filter { hasResult(it, i) }
        val open = candidates(need, i, resting, probable)
        if (open.isEmpty()) return Plan(Kind.DONE, emptyList(), emptyList(), resting)

        if (i.test == Test.MANUAL) {
            // open is non-empty here, which byHand needs.
            return Plan(Kind.EAR, emptyList(), byHand(open, i.resume), resting)
        }
        if (i.test == Test.PARTNER) {
            val mic = open.take(MAX)
            // Runs candidates over forced, which still holds the excluded methods, takes the first
            // MAX and only then keeps excluded ones, so ear can be shorter than MAX even when more
            // excluded methods exist.
            val ear = candidates(need, i, resting, forced).take(MAX).filter { it in excluded }
            return Plan(Kind.MIC, mic, ear, resting)
        }
        /**
         * Same take-then-filter: ear holds only excluded methods found among the first MAX open
         * ones.
         */
        val ear = open.take(MAX).filter { it in excluded }
        val open2 = open.filter { it !in excluded }
        val second = open2.filter { CallFwd.isMethod(it) }
        val rest = open2.filterNot { CallFwd.isMethod(it) }
        /**
         * A forwarding method first means mic holds forwarding methods only; otherwise
         * non-forwarding ones lead, topped up to MAX. Example: rest [a], second [f1, f2, f3] gives
         * [a, f1, f2].
         */
        val mic = if (second.contains(open2.firstOrNull())) {
            second.take(MAX)
        } else {
            (rest.take(MAX) + second.take(MAX - rest.take(MAX).size))
        }
        /**
         * mic and ear cannot both be empty here: an excluded first open method lands in ear,
         * otherwise open2 is non-empty and so is mic.
         */
        val kind = when {
            mic.isEmpty() -> Kind.EAR
            ear.isEmpty() -> Kind.MIC
            else -> Kind.MIC_EAR
        }
        /**
         * Up to MAX open methods placed in neither list, kept in order for a later round.
         */
        val next = open.filter { it !in mic && it !in ear }.take(MAX)
        return Plan(kind, mic, ear, resting, next)
    }

    /**
     * Keeps a method if the manual test needs it, if it has no result yet, or if all is set; the
     * survivors are then reordered by order.
     */
    private fun candidates(
        need: Set<String>,
        i: Input,
        resting: List<String>,
        all: List<String>,
    ): List<String> = all.filterNot { it !in need && it in resting && !i.all }.order(need, i)

    fun waits(m: String, switched: Boolean): Boolean =
        switched && !CallFwd.isMethod(m)

    /**
     * A DONE plan is swapped for again(); null comes back when that plan has nothing to try, or
     * when there is no handoff and its mic list is empty.
     */
    fun forStart(
        plan: Plan,
        handoff: Boolean,
        again: () -> Plan,
    ): Plan? {
        val p = if (plan.kind == Kind.DONE) again() else plan
        if (p.empty) return null
        return p.takeIf { handoff || p.mic.isNotEmpty() }
    }

    /**
     * Falls back to first when again is null, empty, or has no mic list without a handoff.
     * Example: first EAR, new ear [f1] and mic [a, b], with only f1 forwarding, gives [f1, a, b]
     * and then [a, b, f1], since the stable sortedBy puts non-forwarding methods first.
     */
    fun replanned(first: Plan, again: Plan?, handoff: Boolean): Plan {
        val p = again?.takeIf { it.empty.not() && (handoff || it.mic.isNotEmpty()) }
            ?: return first
        return if (first.kind == Kind.EAR && p.mic.isNotEmpty()) {
            Plan(
                Kind.EAR,
                emptyList(),
                (p.ear + p.mic).distinct().take(MAX).sortedBy { CallFwd.isMethod(it) },
                p.done,
                p.next,
            )
        } else {
            p
        }
    }

    /**
     * HOLD is ignored; with no other listener planned the answer is false.
     */
    fun earOnly(plans: Map<Listener, Plan>): Boolean {
        val held = plans.filterKeys { it != Listener.HOLD }.values
        return held.isNotEmpty() && held.all { it.kind == Kind.EAR }
    }

    /**
     * The range is inclusive; null gives false.
     */
    fun olderIphone(build: Long?): Boolean =
        build != null && build in 157L..173L

    /**
     * Example: open [f1, a, f2] with f1 forwarding and in resume gives [f1, f2]; otherwise [a, f1,
     * f2].
     */
    private fun byHand(open: List<String>, resume: List<String>): List<String> {
        val picked = open.take(MAX)
        return if (CallFwd.isMethod(picked.first()) && picked.first() in resume) {
            picked.filter {
                CallFwd.isMethod(it)
            }
        } else {
            picked.sortedBy { CallFwd.isMethod(it) }
        }
    }

    fun hasResult(m: String, i: Input): Boolean =
        m in i.decided ||
            refusedCalls(m, i) >= CALLS ||
            (i.test == Test.AUTO && (noneCalls(m, i) >= CALLS || (CallFwd.isMethod(m) && fwdHeard(m, i))))

    /**
     * Only rows for this method, this fingerprint and a TESTS source count, so evidence from other
     * builds is ignored.
     */
    private fun Input.mine(method: String): List<Evidence> = rows.filter {
        it.route == method &&
            it.fingerprint == fingerprint &&
            it.source in TESTS
    }

    // Rows without a call id each count as a call of their own.
    private fun calls(entries: List<Evidence>): Int =
        entries.map { e -> e.call.takeIf { it > 0 } ?: -e.at }.distinct().size

    // Refusals by this app version since the method last opened.
    private fun refusedCalls(m: String, i: Input): Int {
        // Only rows recorded by the current app version count.
        val own = i.mine(m).filter { it.app == i.app }
        // With no opened row the cutoff is Long.MIN_VALUE, so every refusal counts. Example:
        // refusals at 10 and 30 with an opened row at 20 leave one call.
        val lastOpen = own.filter { it.outcome in OPENED }.maxOfOrNull { it.at } ?: Long.MIN_VALUE
        // Rows without a positive call id are keyed by -at, so call ids 7 and 7 plus two such rows
        // at 100 and 200 give 3 calls.
        return calls(own.filter { it.outcome in REFUSED && it.at > lastOpen })
    }

    private fun noneCalls(m: String, i: Input): Int =
        calls(
            i.mine(m).filter {
                // Silent results count only for this listener and this app version.
                it.app == i.app &&
                    it.outcome == Outcome.AIR_NONE &&
                    MethodEvidence.listenerOf(it) == i.listener
            },
        )

    private fun fwdHeard(m: String, i: Input): Boolean =
        i.mine(m)
            .filter {
                // Only air-test rows with a heard, silent or misrouted result are weighed; the
                // latest one decides.
                it.source == "air-test" &&
                    (it.outcome == Outcome.AIR_HEARD || it.outcome == Outcome.AIR_NONE || it.outcome == Outcome.MISROUTED)
            }
            .maxByOrNull { it.at }
            ?.outcome == Outcome.AIR_HEARD

    /**
     * Latest outcome among HEARD and WRONG, or null if there is none.
     */
    private fun word(method: String, i: Input): Outcome? =
        i.mine(method).filter { it.outcome in WORDS }.maxByOrNull { it.at }?.outcome

    private fun lastHeard(method: String, i: Input): Boolean = word(method, i) in HEARD

    /**
     * HOLD_NONE counts as wrong, AIR_NONE and TWIN_NONE do not.
     */
    private fun lastWrong(method: String, i: Input): Boolean =
        word(method, i) in WRONG

    private fun unclearCalls(method: String, i: Input): Int {
        // Each test mode counts only its own unclear outcome.
        val outcome = when (i.test) {
            Test.AUTO -> Outcome.AIR_UNCLEAR
            Test.MANUAL -> Outcome.HOLD_UNCLEAR
            Test.PARTNER -> Outcome.TWIN_UNCLEAR
        }
        return calls(i.mine(method).filter { it.outcome == outcome })
    }

    /**
     * True only when the latest refused or opened row is OPEN_REFUSED; a latest MISROUTED or
     * NEVER_PLAYED gives false.
     */
    private fun lastRefused(method: String, i: Input): Boolean =
        i.mine(method)
            .filter { it.outcome in REFUSED || it.outcome in OPENED }
            .maxByOrNull { it.at }
            ?.outcome == Outcome.OPEN_REFUSED

    private fun List<String>.order(need: Set<String>, i: Input): List<String> {
        // Moves doubtful methods back, step by step; methods in need keep their place.
        fun behind(l: List<String>): List<String> {
            // Doubtful: at least CALLS unclear calls, or in automatic tests a forwarding method
            // whose latest open attempt was refused.
            val (unclear, notUnclear) = l.partition {
                it !in need && (
                    unclearCalls(it, i) >= CALLS ||
                        (i.test == Test.AUTO && CallFwd.isMethod(it) && lastRefused(it, i))
                    )
            }
            // Methods whose last word was wrong go to the very end of the result.
            val (wrong, notWrong) = (notUnclear + unclear).partition { it !in need && lastWrong(it, i) }
            // Without all, every method outside need lands in heard, so methods in need move to
            // the front; with all, methods last heard move up with them.
            val (heard, notHeard) = notWrong.partition { it !in need && (!i.all || !lastHeard(it, i)) }
            // Manual runs with all set put methods from works first. Example: [a, b, c], need
            // empty, all false, a unclear, b last wrong: [b, c, a], then [c, a] plus wrong [b],
            // giving [c, a, b].
            val (reliable, reheard) = (notHeard + heard).partition { i.all && i.test == Test.MANUAL && it in i.works && !lastWrong(it, i) }
            return reliable + reheard + wrong
        }

        return behind(this)
    }

    /**
     * Methods the helper reports in "fieldWhy", as owner results numbered from [from].
     */
    fun notAllowed(hello: JSONObject?, from: Int): List<FieldTest.Result> {
        val why = hello?.optJSONObject("fieldWhy") ?: return emptyList()
        // Null reasons are skipped; results get consecutive order values. Example: from 1000 and
        // two methods gives 1000 and 1001.
        return why.keys().asSequence().filterNot { why.isNull(it) }.toList()
            .mapIndexed { off, method ->
                val reason = why.optString(method)
                // A reason starting with "not built" gives NOT_BUILT, any other NOT_ALLOWED;
                // evidence keeps the reason cut to StartReport.MAX_WHY characters.
                val verdict = if (reason.startsWith("not built")) FieldTest.Verdict.NOT_BUILT else FieldTest.Verdict.NOT_ALLOWED
                FieldTest.Result(
                    method = method,
                    verdict = verdict,
                    order = from + off,
                    line = FieldTest.Line.OWNER,
                    evidence = listOf(why.optString(method).take(StartReport.MAX_WHY)),
                )
            }
    }

    /**
     * One entry per planned listener, keyed by its wire name.
     */
    fun json(plans: Map<Listener, Plan>): JSONObject =
        JSONObject().also { o ->
            plans.forEach { (listener, plan) -> o.put(listener.wire, plan.json()) }
        }

    /**
     * Reads everything once at construction so forApp can build several inputs from one snapshot;
     * each read that fails falls back to null, empty or zero.
     */
    private class Read(val app: TetherApp, net: Net?) {
        val hello: JSONObject? = app.hub.helper.hello
        val caps: JSONObject? = hello?.optJSONObject("caps")
        /**
         * A passed-in net wins; otherwise it is read and becomes null on failure.
         */
        val net: Net? = net ?: runCatching { app.hub.audio.verdictNet() }.getOrNull()
        val rows: List<Evidence> = runCatching { CallSoundMethods.store(app).all() }.getOrDefault(emptyList())
        /**
         * Falls back to the build fingerprint when there is no net key.
         */
        val fp: String = this.net?.key?.fingerprint ?: Build.FINGERPRINT.orEmpty()
        /**
         * Empty without a net.
         */
        private val classes = this.net?.let { CallSoundMethods.plan(app, it, "auto", caps)?.classes }.orEmpty()
        val version: Long = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode }
            .getOrDefault(0L)
        private val db = runCatching { CallSoundTest.db(app) }.getOrNull()

        /**
         * Null when the key is missing.
         */
        private fun names(key: String): List<String>? =
            hello?.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } }

        /**
         * Null without a db or when the read fails.
         */
        private fun field(key: String): String? =
            runCatching { db?.fieldValue(key) }.getOrNull()

        fun input(test: Test, listener: Listener, all: Boolean): Input {
            // Maps each fieldWhy method to its reason, keeping JSON null as null.
            val why =
                hello?.optJSONObject("fieldWhy")?.let { o -> o.keys().asSequence().associateWith { k -> if (o.isNull(k)) null else o.optString(k) } }
                    .orEmpty()
            val guessed = HoldProbe.order(
                CallSoundTest.guess(),
                FieldGuess.telephonyTxOf(caps),
                HoldProbe.directOpens(why),
                classes,
            )
            val now = System.currentTimeMillis()
            val mic = app.hub.audio.mic
            val runs = CallSoundMethods.openRuns(app, net, mic)
            // Only manual tests with a net and the mic setting AUTO mark methods muted: proven
            // methods whose auto pick has a muted rung and is not itself proven.
            val muted = guessed.filter { m ->
                if (test != Test.MANUAL || net == null || mic != MicPath.Setting.AUTO) return@filter false
                if (classes[m] != MethodOrder.Klass.PROVEN) return@filter false
                CallSoundMethods.autoPick(app, net, m)?.let { it.rung.muted && !it.proven } == true
            }.toSet()
            // Proven, unmuted methods join decided below, so make treats them as settled.
            val proven = guessed.filter { classes[it] == MethodOrder.Klass.PROVEN && it !in muted }.toSet()
            val decided = if (test == Test.MANUAL) {
                HoldProbe.decided(rows, fp, runs)
            } else {
                HoldProbe.decidedByAny(rows, fp)
            }
            // Each test reads its own resume record; a missing one leaves resume empty.
            val resume = when (test) {
                Test.AUTO -> HoldProbe.resume(field("air_resume"), fp, now)
                Test.MANUAL -> HoldProbe.resume(
                    runCatching { db?.holdResume() }.getOrNull(),
                    fp,
                    now,
                )
                Test.PARTNER -> HoldProbe.resume(field("twin_resume"), fp, now)
            }?.remaining.orEmpty()
            // Falls back from fieldMethods to injectMethods; with neither, allowed is empty and
            // make returns NONE.
            val allowed = (names("fieldMethods") ?: names("injectMethods") ?: emptyList()).toSet()
            val avoid = (proven + decided)
            val f = fwd(app, caps)
            // shown becomes manual in Input, so make puts these methods first and candidates never
            // drops them.
            val shown = if (test == Test.MANUAL) {
                AirHandoff.manualFirst(field("air_resume"), fp, now)
            } else {
                emptyList()
            }
            // Positional: guessed is order, avoid is decided, version is app and shown is manual;
            // works keeps every proven method, muted ones included.
            return Input(
                test, listener,
                guessed, allowed,
                avoid, rows, fp, version, f,
                resume, shown, all, Build.VERSION.SDK_INT,
                guessed.filter { classes[it] == MethodOrder.Klass.PROVEN }.toSet(),
            )
        }
    }

    fun forApp(
        app: TetherApp,
        all: Boolean = false,
        net: Net? = null,
        test: Set<Listener> = Listener.entries.toSet(),
        earOnly: Boolean = false,
        refuse: Set<Listener> = Listener.entries.toSet(),
    ): Map<Listener, Plan> {
        // One Read serves every listener, so all plans see the same rows, fingerprint and version.
        val read = Read(app, net)
        // HOLD is probed by hand (MANUAL); the mic listeners run AUTO. With earOnly the listeners
        // in refuse are refused their microphone: their mic methods fold into the ear list.
        return listOf(Listener.IPHONE_MIC, Listener.ANDROID_MIC, Listener.HOLD)
            .filter { it in test }
            .associateWith { l ->
                make(read.input(if (l == Listener.HOLD) Test.MANUAL else Test.AUTO, l, all)).let {
                    // With the EAR copy as first and the plan itself as again, replanned folds the
                    // mic methods into the ear list, capped at MAX.
                    if (earOnly && l in refuse && it.mic.isNotEmpty()) replanned(it.copy(kind = Kind.EAR), it, true) else it
                }
            }
    }

    /**
     * Partner plans are built for ANDROID_MIC only.
     */
    fun partner(app: TetherApp, all: Boolean, net: Net? = null): Plan =
        make(Read(app, net).input(Test.PARTNER, Listener.ANDROID_MIC, all))

    fun helperSpoke(app: TetherApp): Boolean =
        app.hub.helper.connected && app.hub.helper.hello != null

    /**
     * NO_METHOD only when the helper is connected and has sent its hello.
     */
    fun refusal(app: TetherApp): String =
        if (helperSpoke(app)) NO_METHOD else CallSoundTestGate.Refusal.HELPER.wire

    /**
     * device defaults to true if callDevice throws, which keeps ok false unless the role is held.
     */
    fun fwd(app: TetherApp, caps: JSONObject?): Fwd = Fwd(
        off = caps?.optJSONObject("air")?.optBoolean("off") == true,
        micOpen = app.hub.audio.mic == MicPath.Setting.OPEN,
        device = runCatching { callDevice(app) }.getOrDefault(true),
        role = CallSoundTest.phoneRoleNow(app),
    )

    fun callDevice(app: TetherApp): Boolean {
        val audio = app.getSystemService(AudioManager::class.java)!!
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in CALL_DEVICES }
    }

    fun onDevice(app: TetherApp): Boolean {
        val audio = app.getSystemService(AudioManager::class.java)!!
        val devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val held = devices.map { it.type }.toSet()
        // The telecom route is read only while the phone role is held; otherwise route is null.
        val route =
            takeIf { CallSoundTest.phoneRoleNow(app) }
                ?.let { runCatching { CallRegistry.audioNow()?.route }.getOrNull() }
        // communicationDevice is read only from Android 12 on.
        val comm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audio.communicationDevice?.type }.getOrNull()
        } else {
            null
        }
        val sco = runCatching { audio.isBluetoothScoOn }.getOrDefault(false)
        return onDevice(route, comm, sco, held)
    }

    /**
     * A known route decides alone: anything but earpiece or speaker is on a device. Otherwise a
     * call output must exist; SCO on or a wired output gives true, else comm must not be the
     * built-in speaker or earpiece, so null comm gives true. Example: outputs
     * {TYPE_BLUETOOTH_SCO}, sco false, comm TYPE_BUILTIN_EARPIECE gives false.
     */
    fun onDevice(route: Int?, comm: Int?, sco: Boolean, outputs: Set<Int>): Boolean = when {
        route != null -> route != CallAudioState.ROUTE_EARPIECE &&
            route != CallAudioState.ROUTE_SPEAKER
        else -> {
            val held = outputs.filter { it in CALL_DEVICES }
            if (held.isEmpty()) {
                false
            } else if (sco) {
                true
            } else {
                held.any { it in WIRED } ||
                    comm != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER &&
                    comm != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
        }
    }
}
