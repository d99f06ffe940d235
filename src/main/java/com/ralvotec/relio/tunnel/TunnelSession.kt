package com.ralvotec.relio.tunnel

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ExecutionException

private const val POLL_MS = 50L

private fun invokeUnwrapped(m: Method, target: Any?, vararg args: Any?): Any? = try {
    m.invoke(target, *args)
} catch (e: InvocationTargetException) {
    // Rethrows what the invoked method threw rather than the reflection wrapper, or the wrapper
    // when it holds nothing.
    throw e.targetException ?: e
}

private fun Throwable.rootCause(): Throwable {
    var c = this
    while (true) {
        c = when {
            // Unwraps nested wrappers, stopping at the first wrapper without a cause.
            c is InvocationTargetException -> c.targetException ?: return c
            c is ExecutionException -> c.cause ?: return c
            else -> return c
        }
    }
}

private fun Throwable.describe(): String = rootCause().let { root ->
    "${root.javaClass.simpleName}: ${root.message?.take(160)}"
}
