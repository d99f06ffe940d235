/*
 * Makes a bound CallAudio's describe usable as a one-argument function that turns a Throwable into
 * a String.
 */
package app.tether.helper

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartDescribe(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    CallAudio::class.java,
    "describe",
    "describe(Ljava/lang/Throwable;)Ljava/lang/String;",
    0
), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    // The String from describe is returned unchanged.
    return (receiver as CallAudio).describe(p1 as Throwable)
  }
}
