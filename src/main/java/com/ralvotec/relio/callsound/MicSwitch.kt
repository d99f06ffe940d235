package com.ralvotec.relio.callsound

import app.tether.audio.HelperBridge

/** The helper's mic layer switch as a function. */
fun micSwitch(helper: HelperBridge): (String) -> Boolean = helper::micLayer
