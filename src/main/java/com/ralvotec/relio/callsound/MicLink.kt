package com.ralvotec.relio.callsound

import org.json.JSONObject

/**
 * The wire of the microphone dialog: JSON messages sent and requested by type.
 *
 * [same] tells whether another link is the same peer.
 */
interface MicLink {
    enum class Type(val wire: String) { MIC("mic"), ACK("micack"), TONE("mictone") }
    fun send(type: Type, body: JSONObject): Boolean
    fun request(type: Type, body: JSONObject, waitMs: Long): JSONObject?
    fun same(other: MicLink): Boolean
    /**
     * Identity, unlike [same], which may treat two links to one peer as equal.
     */
    fun isExactly(other: MicLink): Boolean = this === other
    /** The peer's key, when the link has one. */
    val peerKey: ByteArray?
        get() = null
}
