package com.ralvotec.relio.callsound

import app.tether.helper.MethodOrder

/**
 * The methods a real call may open adaptively, with no field pass yet: the guessed order less
 * the ones the tests showed wrong and the failed ones, the likely-bad ones last.
 */
object AdaptiveOrder {

    data class Plan(val adaptive: List<String>)

    fun plan(guess: FieldGuess.Guess, classes: Map<String, MethodOrder.Klass>, shownWrong: Set<String>): Plan {
        val order = guess.orderFor(null, null).filter { it !in shownWrong && classes[it] != MethodOrder.Klass.FAILED }
        val (likely, rest) = order.partition { classes[it] == MethodOrder.Klass.LIKELY }
        return Plan(rest + likely)
    }
}
