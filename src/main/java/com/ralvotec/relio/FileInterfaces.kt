package com.ralvotec.relio

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject

// Decides which local addresses the file server announces, and under which kind.
// One announcement per interface address; only private IPv4 addresses are considered.
object FileInterfaces {
    private val AP = Regex("(swlan|softap|ap)\\d*|ap_br_\\w+|wlan\\d*_ap\\d*")
    private val STATION_NAME = Regex("wlan\\d+") // plain station names, treated as local when this device owns the local hotspot
    private val WIRED = Regex("(eth|rndis|usb|ncm)\\d+")
    private val BLUETOOTH = Regex("bt-pan|bnep\\d*|pan\\d+")
    // Virtual, tunnel, mobile-data and loopback links that are never announced.
    private val NEVER = Regex("(v4-|clat|tun|tap|ppp|ipsec|rmnet|ccmni|dummy|lo).*")
    const val MAX_ADDRS = 6

    data class Iface(val name: String, val ip: String, val prefix: Int, val up: Boolean = true, val loopback: Boolean = false)

    data class Nets(
        val stations: Set<String> = emptySet(),
        val excluded: Set<String> = emptySet(),
        val wired: Set<String> = emptySet(),
        val bluetooth: Set<String> = emptySet(),
        val tethered: Set<String> = emptySet(),
        val localNames: Set<String> = emptySet(),
        val ownsLocal: Boolean = false
    )

    fun isPrivateV4(ip: String): Boolean {
        /**
         * The return inside map exits isPrivateV4 itself, because map is inline; "10.0.0" (three
         * parts) and "10.a.0.1" both give false.
         */
        val o = ip.split('.').takeIf { it.size == 4 }?.map { it.toIntOrNull() ?: return false } ?: return false
        if (o.any { it !in 0..255 }) return false
        return o[0] == 10 || (o[0] == 172 && o[1] in 16..31) || (o[0] == 192 && o[1] == 168)
    }

    // ifaces: OS-reported interfaces · stations: wifi station interface names ·
    // excluded: interface names never announced · ownsLocal: this device owns the local
    // hotspot · localNames: interfaces of that local hotspot.
    fun classify(ifaces: List<Iface>, stations: Set<String>, excluded: Set<String>, ownsLocal: Boolean, localNames: Set<String> = emptySet()): List<FileServer.Bind> {
        val out = mutableListOf<FileServer.Bind>()
        for (i in ifaces) {
            if (!i.up || i.loopback || i.name in excluded || !isPrivateV4(i.ip)) continue
            val kind = when {
                i.name in localNames -> "local" // this device's local-only hotspot
                AP.matches(i.name) -> if (ownsLocal) "local" else "hotspot"
                i.name in stations -> "wifi"
                // Only reached when the name is not in stations, so an OS-reported wifi station
                // stays "wifi".
                ownsLocal && STATION_NAME.matches(i.name) -> "local"
                else -> continue
            }
            // Deduplication runs before sorting, so when two interfaces share an address, the one
            // listed first in ifaces wins, whatever its kind.
            if (out.any { it.ip == i.ip }) continue
            out += FileServer.Bind(i.ip, i.prefix, kind, i.name)
        }
        // The sort is stable, and the cut to MAX_ADDRS comes after it, so wifi addresses are kept
        // before hotspot and local ones.
        return out.sortedBy { listOf("wifi", "hotspot", "local").indexOf(it.kind) }.take(MAX_ADDRS)
    }

    // Like classify, but also recognises wired, bluetooth and tethered links.
    fun classifyLink(ifaces: List<Iface>, n: Nets): List<FileServer.Bind> {
        val out = mutableListOf<FileServer.Bind>()
        for (i in ifaces) {
            // The pattern's trailing .* means any name that begins with one of these prefixes is
            // dropped.
            if (!i.up || i.loopback || i.name in n.excluded || NEVER.matches(i.name) || !isPrivateV4(i.ip)) continue
            // Only prefixes from /8 to /30 are announced.
            if (i.prefix !in 8..30) continue
            val kind = when {
                i.name in n.localNames -> "local"
                // Order matters here: a tethered link whose name looks wired or bluetooth is
                // reported as that kind, not as "hotspot".
                WIRED.matches(i.name) || i.name in n.wired -> "wired"
                BLUETOOTH.matches(i.name) || i.name in n.bluetooth -> "bt"
                i.name in n.tethered -> "hotspot" // tethering interface
                AP.matches(i.name) -> if (n.ownsLocal) "local" else "hotspot"
                i.name in n.stations -> "wifi"
                n.ownsLocal && STATION_NAME.matches(i.name) -> "local"
                else -> continue
            }
            if (out.any { it.ip == i.ip }) continue
            out += FileServer.Bind(i.ip, i.prefix, kind, i.name)
        }
        // Every kind produced above appears in this list, so none sorts to -1 and jumps ahead of
        // "wifi".
        return out.sortedBy { listOf("wifi", "hotspot", "local", "wired", "bt").indexOf(it.kind) }.take(MAX_ADDRS)
    }

    // True when the peer is the default gateway of one of our wifi links, i.e. this
    // device is joined to the peer's hotspot.
    fun viaPeersHotspot(peer: String?, binds: List<FileServer.Bind>, gateways: Map<String, String>): Boolean =
        peer != null && binds.any { it.kind == "wifi" && gateways[it.iface] == peer }

    // True when an AP-named interface with a private address is up and this device
    // does not own the local hotspot.
    fun tethering(ifaces: List<Iface>, ownsLocal: Boolean): Boolean = !ownsLocal &&
        ifaces.any { it.up && !it.loopback && AP.matches(it.name) && isPrivateV4(it.ip) }

    /**
     * The interface name is not written to the JSON.
     */
    fun json(binds: List<FileServer.Bind>): JSONArray = JSONArray(binds.map {
        JSONObject().put("ip", it.ip).put("kind", it.kind).put("prefix", it.prefix)
    })

    /**
     * Any failure while enumerating gives an empty list, so nothing is announced.
     */
    fun scan(): List<Iface> = runCatching {
        buildList {
            for (ni in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
                // If the state can't be read, the interface counts as down and is never announced.
                val up = runCatching { ni.isUp }.getOrDefault(false)
                val lo = runCatching { ni.isLoopback }.getOrDefault(false)
                for (ia in ni.interfaceAddresses.filter { it.address is Inet4Address }) {
                    // A missing host address becomes "", which isPrivateV4 rejects.
                    add(Iface(ni.name, ia.address.hostAddress ?: "", ia.networkPrefixLength.toInt(), up, lo))
                }
            }
        }
    }.getOrDefault(emptyList())

    // WiFi station links + VPN/cellular links to exclude.
    fun networks(ctx: Context): Pair<Set<String>, Set<String>> = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val stations = HashSet<String>()
        val excluded = HashSet<String>()
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            val lp = cm.getLinkProperties(net) ?: continue
            val iface = lp.interfaceName ?: continue
            // VPN and cellular are checked before wifi, so a network with both transports is
            // excluded rather than treated as a station.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                excluded.add(iface)
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                stations.add(iface)
            }
        }
        stations to excluded
    }.getOrDefault(emptySet<String>() to emptySet())

    // Everything classifyLink needs in one pass: link-layer station/excluded/wired/bluetooth
    // names, tethering links, and the default IPv4 gateway of each station/wired/bluetooth link.
    fun linkNets(ctx: Context, ownsLocal: Boolean): Pair<Nets, Map<String, String>> = runCatching {
        // On any failure the result keeps ownsLocal but has empty name sets and no gateways.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val stations = HashSet<String>()
        val excluded = HashSet<String>()
        val wired = HashSet<String>()
        val bluetooth = HashSet<String>()
        val gateways = HashMap<String, String>()
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            val lp = cm.getLinkProperties(net) ?: continue
            val iface = lp.interfaceName ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                excluded.add(iface)
                continue
            }
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> stations.add(iface)
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> bluetooth.add(iface)
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    (Build.VERSION.SDK_INT >= 31 && caps.hasTransport(NetworkCapabilities.TRANSPORT_USB)) -> wired.add(iface)
                else -> continue
            }
            // Only the first IPv4 default route counts; links without one get no gateway entry.
            lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
                ?.let { gateways[iface] = it }
        }
        val tethering = TetherInterfaces.read(ctx)
        val tethered = tethering?.tethered?.toSet() ?: emptySet()
        // Only local-only interfaces that TetherInterfaces.isWifi accepts become localNames.
        val localWifi = tethering?.localOnly?.filter { TetherInterfaces.isWifi(it) }?.toSet() ?: emptySet()
        Nets(stations, excluded, wired, bluetooth, tethered, localWifi, ownsLocal) to gateways
    }.getOrDefault(Nets(ownsLocal = ownsLocal) to emptyMap())
}
