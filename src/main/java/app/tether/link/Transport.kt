package app.tether.link

/** A message channel to one linked device. */
interface Transport {
    val label: String
    val address: String
    /** Dry (rehearsal) line. Base = not dry. */
    val dry: Boolean get() = false
    /** Last progress timestamp; 0 when not tracked. */
    val progressAt: Long get() = 0L
    /**
     * Incoming data arrives through onBytes; the end of the channel is reported through onClosed.
     */
    fun start(onBytes: (ByteArray, Int) -> Unit, onClosed: () -> Unit)
    fun write(bytes: ByteArray)
    fun close()
}
