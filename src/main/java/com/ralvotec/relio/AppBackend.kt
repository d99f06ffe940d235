/*
 * Connects the extension's backend calls to the call-sound tests of one app. Each check method
 * picks a SIM and a line or number, runs the gates and returns a JSON summary. Each start method
 * makes the same choice again, compares it with the confirm object and then starts the test. A
 * check that passes stores its kind, slot, pick and monotonic time in the volatile checked field,
 * and every start hands that record to pickAtStart. Refusals are JSON objects built by refusal
 * from a short reason code, and the other methods forward to the test objects, the hub or the
 * shared listener list.
 */
package com.ralvotec.relio

import android.os.SystemClock

import app.tether.TetherApp
import app.tether.core.ext.ExtensionLink

import com.ralvotec.relio.RelioAudioTestExtension.Companion.AUTO_KINDS
import com.ralvotec.relio.RelioAudioTestExtension.Companion.choice
import com.ralvotec.relio.RelioAudioTestExtension.Companion.pick
import com.ralvotec.relio.RelioAudioTestExtension.Companion.pickAtStart
import com.ralvotec.relio.RelioAudioTestExtension.Companion.refusal
import com.ralvotec.relio.RelioAudioTestExtension.Companion.simPart
import com.ralvotec.relio.RelioAudioTestExtension.Companion.started
import com.ralvotec.relio.callsound.AirPlan
import com.ralvotec.relio.callsound.AirTest
import com.ralvotec.relio.callsound.AutoTests
import com.ralvotec.relio.callsound.CallSoundMode
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.CallSoundTestGate
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.HoldProbe
import com.ralvotec.relio.callsound.HoldTest
import com.ralvotec.relio.callsound.Listener
import com.ralvotec.relio.callsound.MicLink
import com.ralvotec.relio.callsound.SoundResult
import com.ralvotec.relio.callsound.TwinListen
import com.ralvotec.relio.callsound.TwinTest

import org.json.JSONObject

/** The [RelioAudioTestExtension.Backend] of one app. */
class AppBackend(private val app: TetherApp) : RelioAudioTestExtension.Backend {
    /** The sim and pick of the last check that passed, per kind, and when. Mono ms. */
    @Volatile
    private var checked: RelioAudioTestExtension.Checked? = null

    /**
     * Uses milliseconds since boot, so stored check times do not move when the wall clock is
     * changed. System.currentTimeMillis is used only for the start stamps passed to the tests.
     */
    private fun mono(): Long = SystemClock.elapsedRealtime()

    private fun remember(
        kind: String,
        sim: CallSoundTest.Sim?,
        pick: CallSoundTest.SimPick?,
    ) {
        // Stores null when there is no sim, the slot is negative (for example -1) or there is no
        // pick, so an earlier record is dropped rather than kept.
        checked = if (sim == null || sim.slot < 0 || pick == null) {
            null
        } else {
            RelioAudioTestExtension.Checked(kind, sim.slot, pick, mono())
        }
    }

    /**
     * Dry run for a field test. It calls choice with true, where start passes false, and it
     * reports the line, number, carrier and SIM details without starting anything.
     */
    override fun check(
        line: String,
        number: String?,
        slot: Int?,
    ): JSONObject {
        val chosen = choice(app, line, number, slot, true)
        val c = chosen.c
        val sim = chosen.sim
        val pick = chosen.pick
        // Falls back to "no-line" when choice gives neither a line nor a reason.
        if (c == null) return refusal(chosen.why ?: "no-line")
        (CallSoundTest.fieldGate(app, sim, c, false)
            ?.takeUnless { it === CallSoundTestGate.Refusal.CONSENT })
            ?.let { return refusal(it.wire) }
        // Reached when fieldGate returned null or CONSENT. A missing consent does not fail the
        // check, while every other gate refusal returns its wire code above.
        remember("field", sim, pick)
        val out =
            JSONObject()
                .put("ok", true)
                .put("line", c.line.wire)
                .put("number", c.number)
                .put("emergency", c.line == FieldTest.Line.EMERGENCY)
        // Carrier leg is derived from the line alone.
        out.put("carrierLeg", FieldTest.carrierLeg(c.line))
        c.slot?.let { out.put("slot", it) }
        // The name looked up by mccmnc wins. Because put returns the object, the elvis branch runs
        // only when the lookup is null, and it then uses the SIM's carrier if that is not empty.
        // If neither exists, no carrier key is written.
        FieldTest.CARRIER_NAMES[c.mccmnc]?.let { out.put("carrier", it) }
            ?: sim?.carrier?.takeUnless { it.isEmpty() }?.let { out.put("carrier", it) }
        // SIM details are added only for the carrier and owner lines, so an emergency line gets
        // none.
        if (c.line == FieldTest.Line.CARRIER || c.line == FieldTest.Line.OWNER) {
            simPart(app, out, sim, pick)
        }
        return out
    }

    /**
     * Starts the field test after the client confirms. The confirm object must echo the line and
     * number that check returned.
     */
    override fun start(
        line: String,
        number: String?,
        slot: Int?,
        confirm: JSONObject,
    ): JSONObject {
        val chosen = choice(app, line, number, slot, false)
        val c = chosen.c
        val sim = chosen.sim
        val pick = chosen.pick
        if (c == null) return refusal(chosen.why ?: "no-line")
        // The confirmed line and number must still match the current choice.
        if (confirm.optString("line") != c.line.wire || confirm.optString("number") != c.number) {
            // Example: check answered number "123" and the client confirms "123", but the SIM
            // choice now yields "456", so the start is refused with "changed".
            return refusal("changed")
        }
        // pickAtStart gets the stored record, the kind "field", the current slot and pick, and the
        // current monotonic time. It decides which pick the test starts with.
        val err =
            CallSoundTest.startField(
                app,
                sim,
                c,
                System.currentTimeMillis(),
                "iphone",
                pick = pickAtStart(checked, "field", sim?.slot, pick, mono()),
            )
        return if (err == null) JSONObject().put("ok", true) else refusal(err)
    }

    /**
     * Stops every test kind and disarms listening, whichever one is running, and always answers
     * ok.
     */
    override fun stop(): JSONObject {
        CallSoundTest.abort(CallSoundTestGate.Abort.OWNER)
        HoldTest.stop()
        AirTest.stop()
        TwinTest.stop()
        TwinListen.disarm()
        return JSONObject().put("ok", true)
    }

    /**
     * Chooses which progress to show in this order: a running auto test, then a running hold test,
     * then a finished auto test whose last kind is the first or last of AUTO_KINDS or "listen".
     * After that it tries hold progress, then field progress, and finally an idle object with the
     * current guess.
     */
    override fun state(): JSONObject {
        val auto = AutoTests.progress()
        val hold = HoldTest.progress()
        if (auto != null && auto.optString("state") == "running") return auto
        if (hold != null && hold.optString("state") == "running") return hold
        // A finished auto test stays shown while it was the last one run.
        if (auto != null && AutoTests.last in setOf(AUTO_KINDS.first(), AUTO_KINDS.last(), "listen")) return auto
        return hold ?: CallSoundTest.fieldProgress() ?: run {
            val guess = CallSoundTest.guess()
            JSONObject().put("state", "idle").put("field", true).put("guess", guess.head)
                .put("family", guess.family.wire)
        }
    }

    /**
     * Check for an auto test of the given kind. Only "air" builds plans. Any other kind is judged
     * by TwinTest availability and by whether the partner has a mic.
     */
    override fun checkAuto(
        kind: String,
        number: String,
        slot: Int?,
        link: MicLink?,
    ): JSONObject {
        val (result, pick) = pick(app, slot, true)
        val err = result.refusal
        if (err != null) return refusal(err)
        val sim = result.sim
        val (choice, why) = HoldTest.choose(app, sim, number)
        if (choice == null) return refusal(why ?: "bad-number")
        // With no plans, earOnly is computed from the empty map.
        val plans = if (kind == "air") plansNow() else emptyMap()
        val earOnly = AirPlan.earOnly(plans)
        val unavail = if (kind == "air") AirTest.unavailable(app, Listener.IPHONE_MIC, earOnly) else TwinTest.unavailable(app)
        if (unavail != null) return refusal(unavail)
        // For "air", refuses when the plans are not empty and every one has kind NONE. For other
        // kinds, refuses when the partner's mic value is empty.
        if (if (kind ==
            "air"
        ) {
                nothing(
                    plans,
                )
            } else {
                AirPlan.partner(app, true).mic.isEmpty()
            }
        ) {
            return refusal("no-method")
        }
        // Only for "air" with plans. The peer build is looked up from the link's peer key, and it
        // is null when there is no link or key.
        if (kind == "air" && plans.isNotEmpty()) {
            val peer = link?.peerKey?.let { RelioDiagBundles.clientBuild(app, it) }
            if (AirPlan.olderIphone(peer) &&
                AirPlan.forStart(plans.getValue(Listener.ANDROID_MIC), false) {
                    AirPlan.forApp(app, earOnly = true, refuse = setOf(Listener.ANDROID_MIC))
                        .getValue(Listener.ANDROID_MIC)
                } ==
                null
            ) {
                // With an older iPhone build, the Android mic plan must be able to start.
                return refusal("no-method")
            }
        }
        // As in check, a CONSENT refusal from the hold gate lets the check pass.
        HoldTest.gate(app, sim, choice, false)
            ?.takeUnless { it === CallSoundTestGate.Refusal.CONSENT }
            ?.let { return refusal(it.wire) }
        // Only a check that passed is remembered.
        remember(kind, sim, pick)
        val out =
            JSONObject()
                .put("ok", true)
                .put("kind", kind)
                .put("line", FieldTest.Line.OWNER.wire)
                .put("number", choice.number)
                .put("slot", choice.slot)
                .put("emergency", false)
        // Auto checks always report the owner line, no emergency, and the carrier leg "tested".
        // Only the SIM's own carrier name is used here, never the mccmnc table.
        out.put("carrierLeg", "tested")
        sim?.carrier?.takeUnless { it.isEmpty() }?.let { out.put("carrier", it) }
        if (plans.isNotEmpty()) out.put("plan", AirPlan.json(plans))
        // Here the result of simPart is the answer, while check ignores what simPart returns.
        return simPart(app, out, sim, pick)
    }

    /**
     * Empty until the helper has spoken. Any exception from forApp is also turned into an empty
     * map, which makes nothing return false.
     */
    private fun plansNow(): Map<Listener, AirPlan.Plan> =
        if (!AirPlan.helperSpoke(app)) {
            emptyMap()
        } else {
            runCatching {
                AirPlan.forApp(app)
            }.getOrDefault(emptyMap())
        }

    /**
     * True only when there is at least one plan and every plan has kind NONE, so an empty map
     * counts as "something".
     */
    private fun nothing(plans: Map<Listener, AirPlan.Plan>): Boolean =
        plans.isNotEmpty() && plans.values.all { it.kind == AirPlan.Kind.NONE }

    /**
     * Starts either an air test or, for any other kind, a twin test, after the same SIM, number
     * and confirm steps as checkAuto. The all flag and the pick from pickAtStart are passed
     * through.
     */
    override fun startAuto(
        kind: String,
        number: String,
        slot: Int?,
        confirm: JSONObject,
        all: Boolean,
    ): JSONObject {
        val (result, pick) = pick(app, slot, false)
        val err = result.refusal
        if (err != null) return refusal(err)
        val sim = result.sim
        val (choice, why) = HoldTest.choose(app, sim, number)
        if (choice == null) return refusal(why ?: "bad-number")
        // The confirmed line and number must still match the current choice.
        if (confirm.optString("line") != FieldTest.Line.OWNER.wire ||
            confirm.optString("number") != choice.number
        ) {
            return refusal("changed")
        }
        val startPick = pickAtStart(checked, kind, sim?.slot, pick, mono())
        val err2 =
            if (kind == "air") {
                AirTest.start(
                    app,
                    sim,
                    choice,
                    System.currentTimeMillis(),
                    "iphone",
                    all,
                    startPick,
                )
            } else {
                TwinTest.start(
                    app,
                    sim,
                    choice,
                    System.currentTimeMillis(),
                    "iphone",
                    all,
                    startPick,
                )
            }
        return if (err2 == null) {
            // Only air starts report their run to started, and twin starts pass null.
            started(if (kind == "air") AirTest.state?.run else null)
        } else {
            refusal(err2)
        }
    }

    /**
     * Starts an air test with an explicit listener, clock pings and mic link. It passes true as
     * the last argument, which startAuto never sets.
     */
    override fun startAir(
        number: String,
        slot: Int?,
        confirm: JSONObject,
        all: Boolean,
        listener: Listener,
        clock: List<HoldProbe.Ping>,
        link: MicLink?,
        ownMic: Boolean,
    ): JSONObject {
        val (result, pick) = pick(app, slot, false)
        val err = result.refusal
        if (err != null) return refusal(err)
        val sim = result.sim
        val (choice, why) = HoldTest.choose(app, sim, number)
        if (choice == null) return refusal(why ?: "bad-number")
        // The confirmed line and number must still match the current choice.
        if (confirm.optString("line") != FieldTest.Line.OWNER.wire ||
            confirm.optString("number") != choice.number
        ) {
            return refusal("changed")
        }
        val err2 =
            AirTest.start(
                app,
                sim,
                choice,
                System.currentTimeMillis(),
                "iphone",
                all,
                pickAtStart(checked, "air", sim?.slot, pick, mono()),
                listener,
                clock,
                link,
                true,
            )
        // ownMic is set on the test state only after a start succeeds.
        if (err2 == null && ownMic) AirTest.state?.ownMic = true
        return if (err2 == null) started(AirTest.state?.run) else refusal(err2)
    }

    /**
     * answerOffer returns a reason on failure and null on success.
     */
    override fun manual(go: Boolean): JSONObject =
        AirTest.answerOffer("iphone", go)?.let { refusal(it) } ?: JSONObject().put("ok", true)

    /**
     * Forwards mic frames from the link to the air test and returns its Boolean.
     */
    override fun micFrames(
        link: MicLink,
        b: JSONObject,
    ): Boolean = AirTest.onMicFrames(link, b)

    override fun micState(
        link: MicLink,
        b: JSONObject,
    ): Boolean = AirTest.onMicState(link, b)

    override fun tonePlayed(
        link: MicLink,
        b: JSONObject,
    ): Boolean = AirTest.onTonePlayed(link, b)

    override fun micLinkDown(link: MicLink) = AirTest.onMicLinkDown(link)

    /**
     * Lists the 40 most recent runs from the app's call-sound database.
     */
    override fun runs(): JSONObject = SoundResult.runsJson(CallSoundTest.db(app).recent(40))

    override fun proposal(): JSONObject = CallSoundMode.forApp(app, "iphone").json()

    override fun peerKey(link: ExtensionLink): ByteArray? = app.hub.peerKey(link)

    override fun stoodBy(link: ExtensionLink): Boolean = app.hub.stoodBy(link)

    override fun comesBack(): Boolean = CallSoundTest.comesBack(app)

    override fun wake() = CallSoundTest.wake(app)

    /**
     * Arms twin listening for the given number of minutes, and a returned reason becomes a
     * refusal.
     */
    override fun listen(
        number: String,
        minutes: Int,
    ): JSONObject = TwinListen.arm(app, number, minutes, "iphone")?.let { refusal(it) } ?: JSONObject().put("ok", true)

    override fun renewListen(minutes: Int): JSONObject =
        TwinListen.renew(minutes)?.let {
            refusal(
                it,
            )
        } ?: JSONObject().put("ok", true)

    /**
     * Check for a hold test. Unlike checkAuto, it gates before it builds plans, always builds
     * them, and adds no carrier name.
     */
    override fun checkHold(
        number: String,
        slot: Int?,
    ): JSONObject {
        val (result, pick) = pick(app, slot, true)
        val err = result.refusal
        if (err != null) return refusal(err)
        val sim = result.sim
        val (choice, why) = HoldTest.choose(app, sim, number)
        if (choice == null) return refusal(why ?: "bad-number")
        HoldTest.gate(app, sim, choice, false)
            ?.takeUnless { it === CallSoundTestGate.Refusal.CONSENT }
            ?.let { return refusal(it.wire) }

        // No plan has a method, so the test could not run.
        val plans = plansNow()
        // Refuses only when there are plans and all of them have kind NONE. Empty plans, such as
        // when the helper has not spoken, pass.
        if (nothing(plans)) return refusal("no-method")
        remember("hold", sim, pick)
        val out =
            JSONObject()
                .put("ok", true)
                .put("kind", "hold")
                .put("line", FieldTest.Line.OWNER.wire)
                .put("number", choice.number)
                .put("slot", choice.slot)
                .put("emergency", false)
        out.put("carrierLeg", "tested")
        if (plans.isNotEmpty()) out.put("plan", AirPlan.json(plans))
        return simPart(app, out, sim, pick)
    }

    /**
     * Starts a hold test after the usual choice and confirm steps. The raw clock pings are turned
     * into a clock by HoldProbe.clock before the start.
     */
    override fun startHold(
        number: String,
        slot: Int?,
        confirm: JSONObject,
        digits: Boolean,
        all: Boolean,
        clock: List<HoldProbe.Ping>,
        ownMic: Boolean,
    ): JSONObject {
        val (result, pick) = pick(app, slot, false)
        val err = result.refusal
        if (err != null) return refusal(err)
        val sim = result.sim
        val (choice, why) = HoldTest.choose(app, sim, number)
        if (choice == null) return refusal(why ?: "bad-number")
        // The confirmed line and number must still match the current choice.
        if (confirm.optString("line") != FieldTest.Line.OWNER.wire ||
            confirm.optString("number") != choice.number
        ) {
            return refusal("changed")
        }
        val err2 =
            HoldTest.start(
                app,
                sim,
                choice,
                System.currentTimeMillis(),
                "iphone",
                digits,
                all,
                HoldProbe.clock(clock),
                pickAtStart(checked, "hold", sim?.slot, pick, mono()),
                ownMic,
            )
        return if (err2 == null) started(HoldTest.state?.run) else refusal(err2)
    }

    /**
     * Forwards a remote press with its time and accessibility flag to the hold test.
     */
    override fun press(
        down: Boolean,
        at: Long,
        a11y: Boolean,
    ): Boolean = HoldTest.pressRemote(down, at, a11y)

    override fun sync(clock: List<HoldProbe.Ping>): HoldProbe.Clock? = HoldTest.sync(clock)

    override fun digits(typed: String): Boolean = HoldTest.digitsTyped(typed, "iphone")

    override fun screen(visible: Boolean): Boolean = HoldTest.screen("iphone", visible)

    override fun linkChanged(up: Boolean) = HoldTest.linkChanged(up)

    /**
     * Adds to the shared listener list of CallSoundTest. Nothing here removes an entry, so each
     * call adds one more listener.
     */
    override fun onChange(listener: () -> Unit) {
        CallSoundTest.listeners.add(listener)
    }
}
