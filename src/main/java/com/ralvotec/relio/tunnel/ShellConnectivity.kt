package com.ralvotec.relio.tunnel

import android.content.Context
import android.net.ConnectivityManager

/**
 * A ConnectivityManager with the shell's own identity, not the app's.
 *
 * It is built by reflection around the connectivity service's binder and kept
 * for the last context asked for; when that cannot be done, the context's own
 * manager is used instead.
 */
object ShellConnectivity {
    /**
     * Context and manager are kept in one Pair so a single volatile read sees a matching pair.
     */
    @Volatile private var made: Pair<Context, ConnectivityManager>? = null

    fun of(context: Context): ConnectivityManager {
        // Matched by identity. A different context builds a new manager and replaces the cached
        // one.
        made?.let { (app, manager) -> if (app === context) return manager }
        val fresh = try {
            val iface = Class.forName("android.net.IConnectivityManager")
            val binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
                .invoke(null, "connectivity") as android.os.IBinder
            val service = Class.forName("android.net.IConnectivityManager\$Stub")
                .getMethod("asInterface", android.os.IBinder::class.java)
                .invoke(null, binder)
            @Suppress("DiscouragedPrivateApi")
            ConnectivityManager::class.java
                .getDeclaredConstructor(Context::class.java, iface)
                .apply { isAccessible = true }
                .newInstance(context, service)
        } catch (t: Throwable) {
            // Fall back to the context's own manager.
            TunnelLog.log("connectivity: no manager with the shell's identity " +
                "(${t.javaClass.simpleName}): using Android's own, whose calls may be refused")
            // The fallback is cached at the end as well, so reflection is not tried again for the
            // same context.
            context.getSystemService(ConnectivityManager::class.java)
                ?: throw IllegalStateException("no connectivity service")
        }
        made = context to fresh
        return fresh
    }
}
