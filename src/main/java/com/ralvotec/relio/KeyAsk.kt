package com.ralvotec.relio

// Tracks refusals of the adb key prompt and whether it may be shown again.
class KeyAsk {
    // refusals since the last answer
    @Volatile var times = 0
        private set

    // whether the prompt may be shown; starts true
    @Volatile private var may = true
    fun mayAsk() = may

    // counts a refusal and returns whether asking was allowed before it
    @Synchronized fun refused(): Boolean {
        times += 1
        // Only the first refusal after a reset returns true. Later ones return false until
        // accepted or again is called.
        return may.also { may = false }
    }

    @Synchronized fun accepted() {
        may = true
        times = 0
    }

    @Synchronized fun again() {
        may = true
        times = 0
    }
}
