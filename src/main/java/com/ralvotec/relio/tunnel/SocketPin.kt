package com.ralvotec.relio.tunnel

import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor

/**
 * Binds a socket to an interface and tunes its keepalive.
 */
object SocketPin {

    /**
     * Turns on TCP keepalive with the given timings and user timeout. Every
     * option is tried; true only if all of them were set.
     */
    fun keepAlive(fd: FileDescriptor, idleS: Int, intervalS: Int, count: Int,
                  userTimeoutMs: Int): Boolean {
        var all = true
        // Each option is tried on its own, so one refused option does not stop the rest.
        fun knob(level: Int, name: Int, value: Int) {
            try { Os.setsockoptInt(fd, level, name, value) }
            catch (t: Throwable) { all = false }
        }
        knob(OsConstants.SOL_SOCKET, OsConstants.SO_KEEPALIVE, 1)
        knob(OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, idleS)
        knob(OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, intervalS)
        knob(OsConstants.IPPROTO_TCP, TCP_KEEPCNT, count)
        // The TCP option numbers are passed as plain numbers.
        knob(OsConstants.IPPROTO_TCP, TCP_USER_TIMEOUT, userTimeoutMs)
        return all
    }

    private const val TCP_KEEPIDLE = 4
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6
    private const val TCP_USER_TIMEOUT = 18

    /**
     * Resolved once, on first use, preferring the field when OsConstants has it.
     */
    private val SO_BINDTODEVICE: Int by lazy {
        try {
            OsConstants::class.java.getField("SO_BINDTODEVICE").getInt(null)
        } catch (t: Throwable) {
            // SO_BINDTODEVICE's Linux value.
            25
        }
    }

    /**
     * Binds the socket to the interface `iface` with SO_BINDTODEVICE, through
     * Os.setsockoptIfreq when Os has it and through Libcore.os otherwise.
     */
    fun bindToDevice(fd: FileDescriptor, iface: String) {
        // An interface name has 1 to 15 characters and no '/' or whitespace.
        require(iface.isNotEmpty() && iface.length <= 15 &&
                iface.none { it == '/' || it.isWhitespace() }) { "bad interface name" }
        // Looked up by reflection, since not every Os has it.
        val args = arrayOf<Class<*>>(FileDescriptor::class.java,
            Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!,
            String::class.java)
        // Only a missing method leads to the Libcore route; other reflection errors propagate.
        val os = try { android.system.Os::class.java
            .getMethod("setsockoptIfreq", *args) } catch (e: NoSuchMethodException) { null }
        if (os != null) {
            invoke { os.invoke(null, fd, OsConstants.SOL_SOCKET, SO_BINDTODEVICE, iface) }
        } else {
            // Without it on Os, go through Libcore.os directly.
            val libcore = Class.forName("libcore.io.Libcore").getField("os").get(null)
                ?: throw IllegalStateException("no Libcore.os")
            // Throws NoSuchMethodException out of bindToDevice when neither route has the method.
            val m = libcore.javaClass.getMethod("setsockoptIfreq", *args)
            invoke { m.invoke(libcore, fd, OsConstants.SOL_SOCKET, SO_BINDTODEVICE, iface) }
        }
    }

    /** Binds a test socket to "lo"; returns why that was refused, or null when it worked. */
    fun bindRefusal(): String? = try {
        // The test socket is closed in the finally block whether the binding worked or not.
        val test = android.system.Os.socket(
            OsConstants.AF_INET, OsConstants.SOCK_DGRAM, 0)
        try { bindToDevice(test, "lo"); null }
        catch (t: Throwable) { "${t.javaClass.simpleName}: ${t.message?.take(80)}" }
        finally { runCatching { android.system.Os.close(test) } }
    } catch (t: Throwable) { "socket: ${t.javaClass.simpleName}: ${t.message?.take(80)}" }

    /**
     * Inline, so the block runs in place; only the unwrapping differs.
     */
    private inline fun invoke(block: () -> Unit) {
        try { block() }
        // Rethrow what the reflected call itself threw.
        catch (e: java.lang.reflect.InvocationTargetException) {
            // Falls back to the wrapper itself when it carries no target.
            throw e.targetException ?: e
        }
    }
}
