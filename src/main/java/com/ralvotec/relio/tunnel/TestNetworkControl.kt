package com.ralvotec.relio.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.NetworkSpecifier
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.net.InetAddress

// Drives the hidden TestNetworkManager through reflection: creates a TUN, registers it
// as a test network, keeps it requested and tears it down. The manager comes from
// ConnectivityManager.startOrGetTestNetworkManager() where that exists, else from the
// "test_network" system service.
class TestNetworkControl(context: Context, private val cm: ConnectivityManager) {
    private val cls = Class.forName("android.net.TestNetworkManager")
    private val tnm = obtain(context)
    /**
     * Read by reflection; any failure, not only a missing field, falls back to the literal below.
     */
    private val transportTest = try {
        NetworkCapabilities::class.java.getField("TRANSPORT_TEST").getInt(null)
    } catch (e: Throwable) { 7 }

    var pfd: ParcelFileDescriptor? = null
        private set
    var name: String? = null
        private set
    // True when only the name-only setupTestNetwork was available, so the test network
    // carries no DNS server.
    var dnsless = false
        private set
    var network: Network? = null
        private set
    // The binder handed to setupTestNetwork, held while the network is up.
    private var token: Binder? = null
    private var keepAlive: ConnectivityManager.NetworkCallback? = null

    private fun obtain(context: Context): Any {
        val m = try {
            cm.javaClass.getMethod("startOrGetTestNetworkManager")
        } catch (e: NoSuchMethodException) { null }
        // A null from either source throws, so tnm is never null once constructed.
        return if (m != null) m.invokeUnwrapped(cm)
            ?: throw IllegalStateException("no test network service")
        else context.getSystemService("test_network")
            ?: throw IllegalStateException("no test network service")
    }

    // Build the TUN over the given virtual address and return its interface name.
    fun createTun(address: InetAddress, prefix: Int): String {
        // Looked up as a declared constructor and made accessible, so it is reached even when not
        // public.
        val link = LinkAddress::class.java
            .getDeclaredConstructor(InetAddress::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(address, prefix)
        val collectionForm = try {
            cls.getMethod("createTunInterface", Collection::class.java)
        } catch (e: NoSuchMethodException) { null }
        val created = if (collectionForm != null) {
            collectionForm.invokeUnwrapped(tnm, listOf(link))
        } else {
            // getMethod matches parameter types exactly, so the array is created as LinkAddress[]
            // rather than Object[].
            val arr = java.lang.reflect.Array.newInstance(LinkAddress::class.java, 1)
            java.lang.reflect.Array.set(arr, 0, link)
            cls.getMethod("createTunInterface", arr.javaClass).invokeUnwrapped(tnm, arr)
        } ?: throw IllegalStateException("createTunInterface returned nothing")
        val iname = created.javaClass.getMethod("getInterfaceName").invoke(created) as String
        val fd = created.javaClass.getMethod("getFileDescriptor").invoke(created) as ParcelFileDescriptor
        // Set only after both getters returned; a failure leaves the previous name and pfd.
        name = iname
        pfd = fd
        return iname
    }

    // Register the test network: LinkProperties-based where available, name-only elsewhere.
    // Blocks (bounded by waitMs) until the registration is visible in allNetworks.
    fun setup(dns: InetAddress, waitMs: Long, check: () -> Unit): Network {
        val iname = name ?: throw IllegalStateException("no TUN")
        val binder = Binder().also { token = it }
        val structured = try {
            cls.getMethod(
                "setupTestNetwork", LinkProperties::class.java,
                Boolean::class.javaPrimitiveType, IBinder::class.java
            )
        } catch (e: NoSuchMethodException) { null }
        if (structured != null) {
            structured.invokeUnwrapped(
                tnm, LinkProperties().apply {
                    interfaceName = iname
                    setDnsServers(listOf(dns))
                }, false, binder
            )
            dnsless = false
        } else {
            cls.getMethod("setupTestNetwork", String::class.java, IBinder::class.java)
                .invokeUnwrapped(tnm, iname, binder)
            dnsless = true
        }
        val deadline = System.nanoTime() + waitMs * 1_000_000
        while (true) {
            // Checked before the deadline test, so a network appearing on the last pass is still
            // returned.
            find(iname)?.let { network = it; return it }
            if (System.nanoTime() >= deadline) {
                // Whole seconds, rounded down: a 2 500 ms wait reads as 2 s.
                throw IllegalStateException("the test network on $iname did not appear within ${waitMs / 1000} s")
            }
            // An exception from check() propagates and ends the wait early.
            check()
            Thread.sleep(50)
        }
    }

    // Files a request for the test network so it stays up; lost is told when it goes.
    // A request refused with the TUN's specifier is filed again without it.
    fun keepAlive(handler: Handler, lost: (Network) -> Unit) {
        val iname = name ?: throw IllegalStateException("no TUN")
        val specifier = runCatching {
            Class.forName("android.net.TestNetworkSpecifier")
                .getConstructor(String::class.java).newInstance(iname) as? NetworkSpecifier
        }.getOrNull()
        val callback = callback(lost)
        try {
            cm.requestNetwork(request(specifier), callback, handler)
            // Stored only once requestNetwork returned, so a refused request leaves nothing for
            // dropKeepAlive() to unregister.
            keepAlive = callback
        } catch (e: SecurityException) {
            // A SecurityException gets no retry; only other failures are filed again without the
            // specifier.
            throw e
        } catch (e: Throwable) {
            // Without a specifier the refused request was already the plain form, so there is
            // nothing to fall back to.
            if (specifier == null) throw e
            TunnelLog.log("keep-alive with the TUN's specifier refused (${describe(e)}): " +
                          "filed without it")
            // The retry gets its own callback: one instance must not be registered twice.
            val fallback = callback(lost)
            cm.requestNetwork(request(null), fallback, handler)
            keepAlive = fallback
        }
    }

    private fun callback(lost: (Network) -> Unit): ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Failures of the listener are logged, never thrown out of the callback.
            override fun onLost(network: Network) { runCatching { lost(network) }.onFailure {
                TunnelLog.log("keep-alive onLost: ${describe(it)}") } }
        }

    private fun request(specifier: NetworkSpecifier?) =
        NetworkRequest.Builder().clearCapabilities().addTransportType(transportTest).also {
            if (specifier != null) it.setNetworkSpecifier(specifier)
        }.build()

    fun dropKeepAlive() {
        val callback = keepAlive ?: return
        // Cleared before unregistering, so a second call is a no-op even when the unregister
        // failed.
        keepAlive = null
        runCatching { cm.unregisterNetworkCallback(callback) }.onFailure {
            TunnelLog.log("keep-alive: ${describe(it)}") }
    }

    // Tears down the test network; the keep-alive and the interface are released separately.
    fun teardown() {
        // network is cleared first, so teardown runs at most once per network; a failed teardown
        // is only logged.
        network?.let { n ->
            network = null
            runCatching {
                cls.getMethod("teardownTestNetwork", Network::class.java).invokeUnwrapped(tnm, n)
            }.onFailure { TunnelLog.log("teardownTestNetwork: ${describe(it)}") }
            token = null
        }
    }

    fun closeInterface() {
        runCatching { pfd?.close() }
        pfd = null
        name = null
    }

    // Tears down test networks left behind by earlier runs: any test-transport network
    // that lists dns as a DNS server or carries tunAddress. Returns the number torn down.
    fun tearDownStale(tunAddress: InetAddress, dns: InetAddress): Int {
        val tear = cls.getMethod("teardownTestNetwork", Network::class.java)
        var torn = 0
        for (n in cm.allNetworks) {
            // Networks whose capabilities or link properties can't be read are skipped rather than
            // torn down.
            val caps = runCatching { cm.getNetworkCapabilities(n) }.getOrNull() ?: continue
            if (!caps.hasTransport(transportTest)) continue
            val lp = runCatching { cm.getLinkProperties(n) }.getOrNull() ?: continue
            if (dns !in lp.dnsServers && lp.linkAddresses.none { it.address == tunAddress }) continue
            runCatching { tear.invokeUnwrapped(tnm, n) }
                .onFailure { TunnelLog.log("an older test network on " +
                    "${lp.interfaceName} could not be torn down: ${describe(it)}") }
                .onSuccess { torn++ }
        }
        return torn
    }

    private fun find(iname: String): Network? = cm.allNetworks.firstOrNull { n ->
        runCatching { cm.getLinkProperties(n)?.interfaceName }.getOrNull() == iname
    }
}
