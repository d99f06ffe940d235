package com.ralvotec.relio.tunnel

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Which IPv4 destinations a VPN's routing table carries, grouped by prefix
 * length with the network keys of each length sorted for binary search.
 */
class VpnRoutes private constructor(
    private val lengths: IntArray,
    private val networks: Array<LongArray>,
    private val carries: Array<BooleanArray>,
) {
    /** Prefixes that steer matched addresses into the tunnel. */
    val carrying: Int = carries.sumOf { it.count { c -> c } }

    /** Prefixes that withhold matched addresses from it. */
    val excluding: Int = carries.sumOf { it.count { c -> !c } }

    /**
     * Whether the table carries `dst`. Longest prefix wins; with no matching
     * prefix at all the answer is no.
     */
    fun allows(dst: Inet4Address) = allows(int(dst))

    fun allows(ip: Int): Boolean {
        for (i in lengths.indices) {
            val key = unsigned(ip and mask(lengths[i]))
            val hit = networks[i].binarySearch(key)
            // Lengths are sorted descending, so the first match is the longest prefix.
            if (hit >= 0) return carries[i][hit]
        }
        // Reached for every address when the table is NONE.
        return false
    }

    fun describe(): String = when {
        carrying == 0 && excluding == 0 -> "no IPv4 route through it"
        carrying == 0 -> "no IPv4 route through it ($excluding excluded)"
        else -> "$carrying IPv4 route(s) through it" +
            if (excluding > 0) ", $excluding excluded" else ""
    }

    /**
     * Content equality lets `VpnChoice.generation` keep a generation while the table is unchanged.
     */
    override fun equals(other: Any?): Boolean = other is VpnRoutes &&
        lengths.contentEquals(other.lengths) &&
        networks.contentDeepEquals(other.networks) &&
        carries.contentDeepEquals(other.carries)

    override fun hashCode(): Int =
        (lengths.contentHashCode() * 31 + networks.contentDeepHashCode()) * 31 +
            carries.contentDeepHashCode()

    override fun toString(): String = "VpnRoutes(${describe()})"

    /** Kernel route types; only UNICAST carries traffic. */
    enum class Kind { UNICAST, THROW, UNREACHABLE, OTHER }

    /** One route of the table. */
    class Route(
        val address: InetAddress,
        val length: Int,
        val kind: Kind,
        /** The interface the route is bound to; null means any. */
        val iface: String?,
    )

    companion object {
        val NONE = VpnRoutes(intArrayOf(), emptyArray(), emptyArray())

        /**
         * Builds the table from the IPv4 routes of `iface`; routes bound to
         * another interface are ignored. A prefix carries only if every route
         * for it is UNICAST.
         */
        fun of(iface: String?, routes: Iterable<Route>): VpnRoutes {
            val column = HashMap<Int, HashMap<Long, Boolean>>()
            for (route in routes) {
                val address = route.address as? Inet4Address ?: continue
                // A negative length fails the whole build, while lengths above 32 are dropped.
                if (route.length < 0) throw IllegalArgumentException("prefix length ${route.length}")
                if (route.length > 32) continue
                // When `iface` is null, only routes bound to no interface are kept.
                if (route.iface != null && route.iface != iface) continue
                val held = column.getOrPut(route.length) { HashMap() }
                val key = unsigned(int(address) and mask(route.length))
                held[key] = (held[key] ?: true) && route.kind == Kind.UNICAST
            }
            // No usable route yields the shared empty table.
            if (column.isEmpty()) return NONE
            // Longest first, so `allows` answers by the first length that holds the host.
            val lengths = column.keys.sortedDescending().toIntArray()
            val networks = Array(lengths.size) {
                column.getValue(lengths[it]).keys.sorted().toLongArray()
            }
            // `[i][j]` answers for `networks[i][j]`.
            val carries = Array(lengths.size) { i ->
                column.getValue(lengths[i]).let { held ->
                    BooleanArray(networks[i].size) { j -> held.getValue(networks[i][j]) }
                }
            }
            return VpnRoutes(lengths, networks, carries)
        }

        /** Big-endian: the top byte is the leading octet. */
        fun int(a: Inet4Address): Int = a.address.let {
            ((it[0].toInt() and 0xff) shl 24) or ((it[1].toInt() and 0xff) shl 16) or
                ((it[2].toInt() and 0xff) shl 8) or (it[3].toInt() and 0xff)
        }

        /** A shift by 32 would be a no-op, so `/0` is handled apart. */
        private fun mask(length: Int) = if (length == 0) 0 else -1 shl (32 - length)

        private fun unsigned(x: Int) = x.toLong() and 0xffff_ffffL
    }
}
