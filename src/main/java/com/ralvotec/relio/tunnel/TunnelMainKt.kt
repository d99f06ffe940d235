@file:JvmName("TunnelMainKt")

package com.ralvotec.relio.tunnel

/** Outbox queue capacity; once full, the oldest line is dropped. */
private const val QUEUE = 64

private const val AUTH_S = 2

/**
 * 25 * 1000 = 25,000 ms, i.e. 25 s.
 */
private const val EXIT_STOP_MS = 25 * 1000L

private const val DRAIN_MS = 1000L
