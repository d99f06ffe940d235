/*
 * Turns one Input into a Tile for each dashboard area, and in every when the first matching branch
 * wins, so branch order is the priority between states. Input defaults describe a paired,
 * connected, unpaused link with working calls, so a caller sets only the fields it knows, and each
 * function reads just its own subset. Tile.text holds a string resource id for the caller to
 * resolve. Every Tile built here sets opens to true.
 */
package com.ralvotec.relio.settings

import app.tether.R

import com.ralvotec.relio.callsound.SoundVerdict

/**
 * The dashboard's tile states as pure functions of what is true:
 * inputs in, (text, dot) out.  No views, so every state can be
 * unit-tested.
 */
object TileStates {

    enum class Dot { GREEN, ORANGE, GRAY, RED, SPINNER }

    data class Input(
        val paired: Boolean = true,
        val connected: Boolean = true,
        val paused: Boolean = false,
        // Calls:
        val callsWork: Boolean = true,
        val callsOff: Boolean = false,
        val callsNeedYou: Boolean = false,
        // Texts:
        val textsNeedYou: Boolean = false,
        // Whether both phones ring on a call.
        val bothRing: Boolean = false,
        // Call-sound verdict, or null while it is still being checked.
        val sound: SoundVerdict.Status? = null,
        // Files:
        val filesReachable: Boolean = false,
        val wifiHere: Boolean = true,
        val transfers: Int = 0
    )

    /**
     * text is a string resource id; dot picks the status indicator.
     */
    data class Tile(val text: Int, val dot: Dot, val opens: Boolean)

    /**
     * Priority is needs-you, then off, then paused, then connected. Example: callsOff and paused
     * both true gives st_off. When connected but calls don't work yet, the tile shows the spinner
     * with rd_checking instead of a failure.
     */
    fun calls(i: Input): Tile = when {
        i.callsNeedYou -> Tile(R.string.rd_needs_you, Dot.ORANGE, true)
        i.callsOff -> Tile(R.string.st_off, Dot.GRAY, true)
        i.paired && i.paused -> Tile(R.string.relio_push_paused, Dot.GRAY, true)
        i.paired && i.connected ->
            if (i.callsWork)
                Tile(if (i.bothRing) R.string.mn_both_phones else R.string.mn_iphone_only,
                    Dot.GREEN, true)
            else
                Tile(R.string.rd_checking, Dot.SPINNER, true)
        else -> Tile(R.string.st_v_not_connected, Dot.GRAY, true)
    }

    /**
     * paused and connected only count when paired, so an unpaired Input always reads not
     * connected.
     */
    fun texts(i: Input): Tile = when {
        i.textsNeedYou -> Tile(R.string.rd_needs_you, Dot.ORANGE, true)
        i.paired && i.paused -> Tile(R.string.relio_push_paused, Dot.GRAY, true)
        i.paired && i.connected -> Tile(R.string.rd_working, Dot.GREEN, true)
        else -> Tile(R.string.st_v_not_connected, Dot.GRAY, true)
    }

    /**
     * A null verdict means still checking and shows the spinner; the when has no else, so it must
     * cover every Token value to compile.
     */
    fun sound(i: Input): Tile {
        val s = i.sound ?: return Tile(R.string.rd_checking, Dot.SPINNER, true)
        return when (s.token) {
            SoundVerdict.Token.WORKS -> Tile(R.string.rd_people_hear_you, Dot.GREEN, true)
            SoundVerdict.Token.LIKELY -> Tile(R.string.rd_probably_works, Dot.GREEN, true)
            SoundVerdict.Token.UNTESTED -> Tile(R.string.rd_not_tested, Dot.GRAY, true)
            SoundVerdict.Token.DOUBT -> Tile(R.string.rd_check_it, Dot.ORANGE, true)
            SoundVerdict.Token.ONE_WAY -> Tile(R.string.rd_may_not_hear, Dot.ORANGE, true)
            SoundVerdict.Token.SETUP -> Tile(R.string.rd_needs_you, Dot.ORANGE, true)
            SoundVerdict.Token.STOPPED -> Tile(R.string.st_cs_stopped, Dot.RED, true)
            SoundVerdict.Token.STARTING -> Tile(R.string.st_cs_starting, Dot.SPINNER, true)
            SoundVerdict.Token.UNAVAILABLE -> Tile(R.string.rd_not_available, Dot.GRAY, true)
            SoundVerdict.Token.TESTING -> Tile(R.string.cs_test_starting, Dot.SPINNER, true)
        }
    }

    /**
     * Active transfers beat reachability: transfers = 2 with filesReachable true gives rd_sending.
     * Unlike calls and texts, reachability is tested without paired, and the not-connected and
     * Wi-Fi checks run only when files aren't reachable.
     */
    fun files(i: Input): Tile = when {
        i.paired && i.paused -> Tile(R.string.relio_push_paused, Dot.GRAY, true)
        i.transfers > 0 -> Tile(R.string.rd_sending, Dot.SPINNER, true)
        i.filesReachable -> Tile(R.string.rd_ready, Dot.GREEN, true)
        !i.connected -> Tile(R.string.st_v_not_connected, Dot.GRAY, true)
        !i.wifiHere -> Tile(R.string.rd_same_wifi, Dot.GRAY, true)
        else -> Tile(R.string.rd_files_wifi, Dot.GRAY, true)
    }

    /**
     * Whether both phones ring on a call: true when [choice] asks for
     * it, or whenever [dialer] is false.
     */
    fun bothRing(choice: Boolean, dialer: Boolean): Boolean = choice || !dialer
}
