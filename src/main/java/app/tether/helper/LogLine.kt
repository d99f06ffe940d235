package app.tether.helper

// A captured log line: epoch time, window index and text.
data class LogLine(val epochMs: Long, val window: Int, val text: String)
