package com.ralvotec.relio.callsound

/**
 * How the remote side's listening went, with the string it goes by on the wire.
 */
internal enum class RemoteListen(val wire: String) { OK("ok"), GAPS("gaps"), STOPPED("stopped") }
