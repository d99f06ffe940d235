package com.ralvotec.relio.settings

import app.tether.R

/** The detail rows of a link, one per side, each with the action it offers. */
object LineDetails {

    /** Which rows a page shows. */
    enum class Which(val sides: List<LinkTokens.Side>) {
        BLUETOOTH(listOf(LinkTokens.Side.BLUETOOTH)),
        WIFI(listOf(LinkTokens.Side.WIFI)),
        /**
         * Covers every side, in enum order.
         */
        BOTH(LinkTokens.Side.entries),
    }

    data class Line(
        val side: LinkTokens.Side,
        val title: String,
        val state: String,
        val reason: String?,
        val up: Boolean,
        val action: LinkTokens.Action,
        val actionTitle: String?,
    ) {
        /** What the row reads as for TalkBack: name, state, and the reason if any. */
        val spoken: String get() = "$title, $state${reason?.let { ". $it" }.orEmpty()}"
    }

    fun lines(p: SettingsPage, i: LinkTokens.Input): List<Line> {
        // When paused or unpaired, no rows are shown at all.
        if (i.paused || !p.app.keys.isPaired()) return emptyList()
        // There is always one row per side, in Side.entries order.
        return LinkTokens.Side.entries.map { side ->
            val actions = LinkTokens.action(i, listOf(side))
            // Bluetooth takes its title and detail from one derived state, while Wi-Fi takes its
            // detail from the input.
            val (label, state, reason) = when (side) {
                LinkTokens.Side.BLUETOOTH -> LinkTokens.bluetooth(i).let {
                    Triple(R.string.st_bluetooth, LinkTokens.title(it), LinkTokens.detail(it))
                }
                LinkTokens.Side.WIFI -> Triple(
                    R.string.st_wifi, LinkTokens.title(LinkTokens.wifi(i)), LinkTokens.wifiDetail(i),
                )
            }
            Line(
                side = side,
                title = p.s(label),
                state = p.s(state),
                reason = reason?.let { p.s(it) },
                up = LinkTokens.up(i, side),
                action = actions,
                actionTitle = title(actions)?.let { p.s(it) },
            )
        }
    }

    /** The title of the button for [a], or null when there is none. */
    fun title(a: LinkTokens.Action): Int? = when (a) {
        // NONE has no button title, so the line's actionTitle is null.
        LinkTokens.Action.NONE -> null
        LinkTokens.Action.PERMISSION -> R.string.st_fix_permissions
        LinkTokens.Action.BLUETOOTH -> R.string.st_fix_bluetooth
        LinkTokens.Action.WIFI -> R.string.st_fix_wifi
        LinkTokens.Action.HOTSPOT -> R.string.rd_internet_vpn
        LinkTokens.Action.HELP -> R.string.st_help_2_title
    }

    /** Runs [a]: system settings for the radios and permissions, a page otherwise. */
    fun perform(p: SettingsPage, a: LinkTokens.Action) {
        when (a) {
            LinkTokens.Action.BLUETOOTH -> SettingsActions.bluetooth(p.host)
            LinkTokens.Action.WIFI -> SettingsActions.wifi(p.host)
            LinkTokens.Action.PERMISSION -> SettingsActions.nearby(p.host)
            // The hotspot action opens the in-app Internet page instead of system settings.
            LinkTokens.Action.HOTSPOT -> p.push(InternetPage(p.host))
            // A fix the user has to make by hand: open the help article.
            LinkTokens.Action.HELP -> p.push(HelpArticlePage(p.host, 2))
            // NONE does nothing. Listing it keeps the when covering every Action.
            LinkTokens.Action.NONE -> Unit
        }
    }
}
