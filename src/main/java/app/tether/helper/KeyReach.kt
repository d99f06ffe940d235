package app.tether.helper

/** Whether the vendor call keys can be set by the shell uid on this phone; the app says how to ask. */
object KeyReach {
    @Volatile
    private var ask: () -> Boolean = { false }

    fun setAsk(ask: () -> Boolean) {
        this.ask = ask
    }

    /** A failing question counts as out of reach. */
    fun reach(): Boolean = runCatching { ask() }.getOrDefault(false)
}
