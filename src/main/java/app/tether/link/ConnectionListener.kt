package app.tether.link

import app.tether.core.Message
import org.json.JSONException

interface ConnectionListener {
    // Whether this link may be opened at all, before a single byte is read.
    // The default turns nothing away.
    fun admits(c: Connection): Boolean = true
    fun onEstablished(c: Connection, newlyPaired: Boolean)
    /**
     * A JSONException thrown here is caught in onBytes and closes the link.
     */
    @Throws(JSONException::class)
    fun onMessage(c: Connection, m: Message)
    fun onAudio(c: Connection, payload: ByteArray)
    fun onClosed(c: Connection)
}
