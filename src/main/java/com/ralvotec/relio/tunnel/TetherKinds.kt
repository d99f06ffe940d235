package com.ralvotec.relio.tunnel

// Splits tethered interfaces by their reported type: Wi-Fi (or an unknown type) first,
// every other type second.
object TetherKinds {
    const val WIFI = 0

    fun split(ifaces: List<Pair<String, Int?>>): Pair<Set<String>, Set<String>> {
        val wifi = mutableSetOf<String>()
        val other = mutableSetOf<String>()
        for ((name, type) in ifaces) {
            // A null type lands in the Wi-Fi set, so an unreported type counts as Wi-Fi.
            if (type != null && type != WIFI) other.add(name) else wifi.add(name)
        }
        return wifi to other
    }
}
