/*
 * Integer addition as a function value; results past Int range wrap.
 */
package com.ralvotec.relio.callsound

val testMethodSum2: (Int, Int) -> Int = Int::plus
