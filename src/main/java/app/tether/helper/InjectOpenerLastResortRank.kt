/*
 * Exposes a bound InjectMethods' lastResortRank as a one-argument function that maps a String to
 * an Int rank.
 */
package app.tether.helper

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class InjectOpenerLastResortRank(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    InjectMethods::class.java,
    "lastResortRank",
    "lastResortRank(Ljava/lang/String;)I",
    0
), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    // The Int rank comes back boxed, because invoke returns Any?.
    return (receiver as InjectMethods).lastResortRank(p1 as String)
  }
}
