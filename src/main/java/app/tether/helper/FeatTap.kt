package app.tether.helper

/** The helper's feature tap of the room around this phone. */
object FeatTap {
    /** The capture sources that listen to the room through this phone's own mic. */
    val ROOM_SOURCES: List<String> = listOf("mic", "voice_recognition", "unprocessed")
}
