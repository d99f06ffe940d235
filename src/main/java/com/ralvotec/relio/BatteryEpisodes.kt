package com.ralvotec.relio

import java.util.UUID

/**
 * Battery episodes.
 *
 * One episode covers one drain attempt: it opens when the precondition holds
 * (opted in, not charging, battery between 0 and 20 percent) and closes the moment it stops
 * holding. While the precondition keeps holding, the same episode id is kept.
 *
 * The id shape is `battery-<uuid>`; the id source is injectable.
 */
class BatteryEpisodes(
    private val store: Store,
    private val newId: () -> String = { "battery-${UUID.randomUUID()}" },
) {
    /** Holds the id of the open episode, if any. */
    interface Store {
        var episode: String?
    }

    val current: String? get() = store.episode

    /**
     * Fold one battery reading in and report whether an episode started or ended.
     */
    fun update(percent: Int, plugged: Boolean, anyOptIn: Boolean): Change {
        // The range is inclusive: 20 percent opens or keeps an episode, 21 closes it, and a
        // negative reading such as -1 never opens one.
        val rescuing = anyOptIn && !plugged && percent in 0..20
        val open = store.episode
        return when {
            // The store is cleared before the ended id is reported, so the next reading that
            // qualifies gets a fresh id.
            !rescuing -> if (open != null) {
                store.episode = null
                Change.Ended(open)
            } else Change.None
            open != null -> Change.None // still draining this attempt
            else -> Change.Started(newId()).also { store.episode = it.id }
        }
    }

    sealed class Change {
        object None : Change()
        data class Started(val id: String) : Change()
        data class Ended(val id: String) : Change()
    }
}
