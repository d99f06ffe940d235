package com.ralvotec.relio

import java.net.InetAddress

/**
 * Choosing among the pairing services seen on the network. Whether a service is ours is decided
 * by its addresses, not by its name.
 */
object PairDoors {

    const val ASK_MS = 10_000L

    const val RENEW_MS = 30_000L

    /** The hosts that are among our own addresses, compared by their address bytes. */
    fun ours(hosts: List<InetAddress>, own: Set<InetAddress>): List<InetAddress> =
        hosts.filter { host -> own.any { it.address.contentEquals(host.address) } }

    /** Whether a door is this phone's own: a valid port, one of our addresses, and a port we hold. */
    fun mine(
        hosts: List<InetAddress>,
        port: Int,
        own: Set<InetAddress>,
        held: (Int) -> Boolean,
    ): Boolean {
        // Outside 1..65535 is no port at all, whatever the addresses say.
        if (port !in 1..65535) return false
        if (ours(hosts, own).isEmpty()) return false
        return held(port)
    }

    /** Doors that are neither QR bases nor foreign, newest first. */
    fun codes(doors: List<PairDoor>): List<PairDoor> =
        doors.filter { PairQr.base(it.service) == null && !PairQr.foreign(it.service) }.sortedByDescending { it.at }

    fun code(doors: List<PairDoor>): PairDoor? = codes(doors).firstOrNull()

    /** The newest door that matches one of our offers, with that offer. */
    fun qr(
        doors: List<PairDoor>,
        offers: PairOffers,
    ): Pair<PairDoor, PairOffers.Offer>? =
        doors.sortedByDescending { it.at }
            .firstNotNullOfOrNull { d -> offers.find(d.service)?.let { d to it } }

    fun sees(doors: List<PairDoor>, offers: PairOffers): PairLogic.Sees = when {
        // A code door is preferred over a QR match when both are seen.
        code(doors) != null -> PairLogic.Sees.CODE
        qr(doors, offers) != null -> PairLogic.Sees.QR
        else -> PairLogic.Sees.NONE
    }

    /** Our own door is read again sooner; someone else's gets the patient interval, in millis. */
    fun readAgain(mine: Boolean): Long = if (mine) 2_000L else RENEW_MS
}
