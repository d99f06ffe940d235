package app.tether.helper

// Process ids used when capturing logs: audio processes, system_server and our own processes.
data class LogPids(val audio: Set<Int>, val systemServer: Int?, val self: Set<Int>)
