package app.tether.helper

// A time range and the reason it was recorded.
data class LogWindow(val from: Long, val to: Long, val reason: String)
