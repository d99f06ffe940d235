package com.ralvotec.relio.phone

/** One active SIM: its subscription id, its slot (0 for the first) and the name the phone gives it. */
data class SimLine(val sub: Int, val slot: Int, val name: String)
