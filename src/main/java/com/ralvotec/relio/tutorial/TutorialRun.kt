package com.ralvotec.relio.tutorial

/**
 * One walk through a tutorial for one maker: the step on screen and the moves between steps.
 *
 * A step is shown while its `when` condition is not false, and met once its `done` condition
 * holds; a step without a `done` condition is never met. Moves skip the steps that are hidden or
 * met, so the run only stops where there is something to do or to read.
 */
class TutorialRun(val tutorial: Tutorial, val maker: String, startStep: String?) {

    /** The maker's steps, in the tutorial's order. */
    private val steps = tutorial.steps(maker)

    /** The step on screen: the asked one, else the first. */
    var current: Step = steps.firstOrNull { it.id == startStep } ?: steps.firstOrNull() ?: tutorial.steps.first()
        private set

    fun visible(facts: Map<String, String>): List<Step> = visible(tutorial, maker, facts)

    /** The steps the run may stop at, after (or before) the current one. */
    private fun ahead(facts: Map<String, String>): List<Step> =
        visible(facts).filter { steps.indexOf(it) > steps.indexOf(current) && !met(it, facts) }

    private fun behind(facts: Map<String, String>): List<Step> =
        visible(facts).filter { steps.indexOf(it) < steps.indexOf(current) && !met(it, facts) }

    /**
     * Brings the current step up to date: a hidden or met step gives way to the next one to do,
     * else to the nearest shown step before it.
     */
    fun settle(facts: Map<String, String>) {
        val v = visible(facts)
        if (v.isEmpty()) return
        val at = steps.indexOf(current)
        current = v.firstOrNull { steps.indexOf(it) >= at && !met(it, facts) }
            ?: v.lastOrNull { steps.indexOf(it) <= at }
            ?: v.first()
    }

    /** The current step's number among the shown steps (from 1) and how many are shown. */
    fun position(facts: Map<String, String>): Pair<Int, Int> {
        val v = visible(facts)
        return (v.indexOf(current) + 1).coerceAtLeast(1) to v.size
    }

    fun isLast(facts: Map<String, String>): Boolean = ahead(facts).isEmpty()

    fun hasBack(facts: Map<String, String>): Boolean = behind(facts).isNotEmpty()

    /** Moves to the next step to do; false when there is none, so the run is over. */
    fun next(facts: Map<String, String>): Boolean {
        current = ahead(facts).firstOrNull() ?: return false
        return true
    }

    /** Moves to the step before; false at the first one. */
    fun back(facts: Map<String, String>): Boolean {
        current = behind(facts).lastOrNull() ?: return false
        return true
    }

    /** The current step's target is not on screen: moves on the way the user went, if it can. */
    fun skipAbsent(facts: Map<String, String>, forward: Boolean): Boolean =
        if (forward) next(facts) else back(facts)

    /** Whether the facts moved the run: the current step was met or hidden since. */
    fun follow(facts: Map<String, String>): Boolean {
        val was = current
        settle(facts)
        return current !== was
    }

    /** The first step still to do when the run ends, or null when every step is met. */
    fun unfinished(facts: Map<String, String>): Step? = firstUnmet(tutorial, maker, facts)

    companion object {
        /** The app's entries into a tutorial: its id, and the step it opens at when it names one. */
        private val ENTRIES = mapOf(
            "fix:carrier-menus-off" to ("carrier-menus" to null),
        )

        /** The maker's steps whose `when` condition is not false, in order. */
        fun visible(tutorial: Tutorial, maker: String, facts: Map<String, String>): List<Step> =
            tutorial.steps(maker).filter { Condition.shown(it.whenExpr, facts) }

        private fun met(s: Step, facts: Map<String, String>): Boolean = Condition.met(s.doneExpr, facts)

        /** The first shown step with a `done` condition that does not hold yet. */
        fun firstUnmet(tutorial: Tutorial, maker: String, facts: Map<String, String>): Step? =
            visible(tutorial, maker, facts).firstOrNull { it.doneExpr != null && !met(it, facts) }

        /** The shown steps right after [step] that the same `done` condition completes with it. */
        fun together(tutorial: Tutorial, step: Step, maker: String, facts: Map<String, String>): List<Step> {
            val v = visible(tutorial, maker, facts)
            if (step.doneExpr == null) return emptyList()
            return v.drop(v.indexOf(step) + 1).takeWhile { it.doneExpr == step.doneExpr }
        }

        fun entryStep(entry: String): Pair<String, String?>? = ENTRIES[entry]
    }
}
