package com.ralvotec.relio.callsound

import org.json.JSONException
import java.util.Random

/** The [MicCheck.Host] that runs the self-test rounds on a live call: each action is routed
 *  to the part of the call it needs. */
class PersonMicHost(
    private val layers: MicLayerSwitch,
    private val remote: Boolean,
    private val graceMs: Long,
    private val rnd: Random,
    private val presses: () -> List<HoldProbe.Press>,
    private val screens: () -> List<HoldProbe.Screen>,
    private val drops: () -> List<Long>,
    private val tune: (HoldProbe.Schedule, Boolean) -> Pair<HoldProbe.Tune?, String?>,
    private val pause: (Long) -> Unit,
    private val left: () -> Long,
    private val gone: () -> Boolean,
    private val phase: () -> Unit,
    private val routeInHal: Boolean,
    private val keyed: Boolean,
    private val line: (String) -> Unit,
    private val clock: () -> Long = HoldTest::clockMs,
) : MicCheck.Host {

    @Throws(JSONException::class)
    override fun layer(layer: String) = layers.set(layer)

    /** The call is still up and at least 26 s of it are left. */
    override fun time(): Boolean = !gone() && left() >= 26_000

    override fun log(line: String) = this.line(line)

    /** Flags whether a question is being asked; starting one also marks a new phase. */
    override fun asking(on: Boolean) {
        MicCheck.asking = on
        if (on) phase()
    }

    override fun play(what: MicCheck.What, layer: String): MicCheck.Round {
        phase()
        // Read before the tune is built. The own-voice check gets it as since.
        val t = clock()
        val own = what == MicCheck.What.OWN
        // Only the words get a key slot, and only when keys are in use; their own voice gets none.
        val sch = HoldProbe.schedule(rnd, keyIndex = if (own || !keyed) -1 else HoldProbe.keyedSlot(rnd))
        val (tune, why) = tune(sch, own)
        // A missing tune or a call that ended gives a BAD round; without a reason from the tune
        // step, "the call ended" is given.
        if (tune == null || gone()) {
            return MicCheck.Round(what, layer, MicCheck.Ear.BAD, why = why ?: "the call ended")
        }
        // Waits the grace time before presses, screens and drops are collected, so events arriving
        // during that time are counted.
        pause(graceMs)
        if (own) {
            val (heard, why2) = MicCheck.ear(
                tune, presses(), screens(), drops(), remote, graceMs, rnd, from = t)
            return MicCheck.Round(what, layer, heard, tune.routed.toSet(), why2)
        }
        val v = HoldProbe.judgeRound(tune, presses(), screens(), drops(), remote, graceMs, routeInHal, keyed,
            echo = null, rnd)
        // Any verdict other than HEARD or NONE counts as UNSURE.
        val ear = when (v.verdict) { FieldTest.Verdict.HEARD -> MicCheck.Ear.HEARD; FieldTest.Verdict.NONE -> MicCheck.Ear.NONE; else -> MicCheck.Ear.UNSURE }
        // Word rounds report no routed set; only own-voice rounds carry tune.routed.
        return MicCheck.Round(what, layer, ear, emptySet(), v.why)
    }
}
