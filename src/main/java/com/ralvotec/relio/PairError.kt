package com.ralvotec.relio

import java.net.ConnectException
import javax.net.ssl.SSLException

/**
 * One place that classifies a pairing failure, by the throwable's class, message and stack frames.
 */
object PairError {
    enum class Kind { WRONG, REFUSED, OTHER, SILENT }

    fun of(t: Throwable): Kind {
        // Walk the first few causes; classify by the chain's messages and by the frame names of
        // its stack.
        val chain = generateSequence(t) { it.cause }.take(6).toList()
        // Checked before refusal, so a chain that matches both counts as a wrong code.
        if (chain.any { e ->
                e.message == "Could not exchange peer info." ||
                    e.stackTrace.any { it.methodName == "doExchangePeerInfo" }
            }) return Kind.WRONG
        if (chain.any { e -> e is ConnectException || (e.message ?: "").let {
                it.contains("ECONNREFUSED") || it.contains("Connection refused") } }) return Kind.REFUSED
        return Kind.OTHER
    }

    /** Compact diagnostic word for a pairing failure. */
    fun word(t: Throwable): String = when (of(t)) {
        Kind.WRONG -> "wrong"
        Kind.REFUSED -> "refused"
        // Any SSLException in the first six causes reads as tls; otherwise the outer throwable's
        // simple class name, cut to 40 characters.
        Kind.OTHER, Kind.SILENT -> generateSequence(t) { it.cause }.take(6)
            .any { it is SSLException }.let { if (it) "tls" else t.javaClass.simpleName.take(40) }
    }
}
