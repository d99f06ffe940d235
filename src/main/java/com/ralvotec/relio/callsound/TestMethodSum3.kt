/*
 * Wraps Int plus as a function; overflowing sums wrap around.
 */
package com.ralvotec.relio.callsound

val testMethodSum3: (Int, Int) -> Int = Int::plus
