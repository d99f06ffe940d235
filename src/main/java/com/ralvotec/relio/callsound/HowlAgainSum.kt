/*
 * Integer addition held as a function value; overflow wraps around.
 */
package com.ralvotec.relio.callsound

val howlAgainSum: (Int, Int) -> Int = Int::plus
