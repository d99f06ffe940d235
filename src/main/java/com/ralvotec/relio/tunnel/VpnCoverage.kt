package com.ralvotec.relio.tunnel

import java.net.Inet4Address
import java.net.InetAddress

/**
 * What a VPN's routes carry, and whether its resolvers are reachable through it.
 */
data class VpnCoverage(
    /** The snapshot's generation; zero when there is no VPN behind it at all. */
    val generation: Long,
    /** Prefixes of the VPN's table that carry traffic. */
    val carrying: Int,
    /** How many resolvers were observed. */
    val dnsServers: Int,
    /** Of those, how many the VPN's routes reach. */
    val dnsRouted: Int,
    /** The same, for [TETHERING_DNS]. */
    val defaultDnsRouted: Int,
) {
    /**
     * `of` returns NONE for generation zero, so a VPN exists exactly when the generation is
     * nonzero.
     */
    val vpn: Boolean get() = generation != 0L

    companion object {
        val NONE = VpnCoverage(0, 0, 0, 0, 0)

        /** Resolvers judged when none were observed. */
        val TETHERING_DNS: List<Inet4Address> = listOf(
            ipv4Address(8, 8, 4, 4),
            ipv4Address(8, 8, 8, 8),
        )

        /**
         * `toByte` keeps the low eight bits, so octets up to 255 pass through. Four bytes give an
         * IPv4 address.
         */
        private fun ipv4Address(a: Int, b: Int, c: Int, d: Int): Inet4Address =
            InetAddress.getByAddress(byteArrayOf(a.toByte(), b.toByte(), c.toByte(), d.toByte())) as Inet4Address

        fun of(
            generation: Long,
            routes: VpnRoutes,
            dns: List<Inet4Address>,
        ): VpnCoverage {
            // Routes and resolvers are ignored here, and every count stays zero.
            if (generation == 0L) return NONE
            // A resolver listed twice is counted twice in both `dnsServers` and `dnsRouted`.
            return VpnCoverage(
                generation,
                carrying = routes.carrying,
                dnsServers = dns.size,
                dnsRouted = dns.count { routes.allows(it) },
                defaultDnsRouted = TETHERING_DNS.count { routes.allows(it) },
            )
        }

        /**
         * The reason to print: while the state is "on", a missing VPN, a table
         * that carries nothing, or resolvers it cannot reach override `own`.
         */
        fun why(state: String, own: String?, coverage: VpnCoverage, dnsless: Boolean): String? = when {
            // The checks run in this order, so a missing VPN reports "no-vpn" even when its table
            // and resolvers would also fail.
            state != "on" -> own
            !coverage.vpn -> "no-vpn"
            coverage.carrying == 0 -> "no-route"
            // Without observed resolvers, the defaults are the ones that must be reachable.
            (if (dnsless) coverage.defaultDnsRouted else coverage.dnsRouted) == 0 -> "no-route"
            else -> own
        }

        /** True when one and the same generation's coverage changed. */
        fun reportOnly(before: VpnCoverage?, now: VpnCoverage): Boolean =
            before != null && before.generation == now.generation && before != now
    }
}
