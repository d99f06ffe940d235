package com.ralvotec.relio.tunnel

import java.io.ByteArrayOutputStream
import java.io.InputStream

// A newline reader with a bound on the line length.
internal class TunnelLineReader(private val input: InputStream, private val max: Int = 4096) {
    private val buf = ByteArrayOutputStream()

    // The next line as UTF-8 without its line ending, or null at EOF or once the line
    // grows past max bytes.
    fun next(): String? {
        buf.reset()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return String(buf.toByteArray()).trimEnd('\r')
            // The newline is tested before the length, so a line of exactly max bytes still comes
            // back; byte max+1 gives null.
            if (buf.size() >= max) return null
            buf.write(b)
        }
    }
}
