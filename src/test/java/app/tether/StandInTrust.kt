package app.tether

import javax.net.ssl.HttpsURLConnection
import stubs.HttpsStandIn

/** Gives the JVM's one default HTTPS trust to a stand-in for a test; close() puts the default back. */
internal class StandInTrust(standIn: HttpsStandIn) : AutoCloseable {
    private val before = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.trust().socketFactory)
    }

    override fun close() = HttpsURLConnection.setDefaultSSLSocketFactory(before)
}
