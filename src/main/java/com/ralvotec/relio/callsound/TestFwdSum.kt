/*
 * Exposes Int addition as a two-argument function; sums wrap on overflow.
 */
package com.ralvotec.relio.callsound

val testFwdSum: (Int, Int) -> Int = Int::plus
