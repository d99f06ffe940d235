package com.ralvotec.relio.tutorial

/** Whether this device can point at the settings control a step names, read from the step and the facts. */
object TutorialPlaces {
    const val TILES = "tiles"

    fun has(step: Step, facts: Map<String, String>): Boolean {
        // Only coach steps point at a control. Steps of any other kind always count as placeable.
        if (step.kindOn("android") != "coach") return true
        val key = step.targets["android"] ?: return true
        val route = step.routes["android"]
        // A route is optional, but if it is given it must be known and usable now. The tiles
        // target is excluded only when the fact is exactly "false"; a missing fact does not
        // exclude it.
        return key in TutorialTargets.ANDROID &&
            (route == null || (route in TutorialTargets.ROUTES && usable(route, facts))) &&
            !(key == "relio.android.settings.tiles" && facts[TILES] == "false")
    }

    /** A route can be the right place in principle and the wrong one right now: the QR setup screen only
     *  while unpaired, the connection page only while not known to be unpaired. */
    fun usable(route: String, facts: Map<String, String>): Boolean = when (route) {
        "android:setup.qr" -> facts["paired"] != "true"
        "android:connection" -> facts["paired"] != "false"
        else -> true
    }
}
