/*
 * Exposes a Server's ownNotes as a two-argument function that returns the double array ownNotes
 * produces.
 */
package app.tether.helper

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FeatRequestOwnNotes(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    HelperMain.Server::class.java,
    "ownNotes",
    "ownNotes(JJ)[D",
    0
), Function2<Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    // Any Number is accepted; toLong truncates, so 2.9 is passed as 2.
    return (receiver as HelperMain.Server).ownNotes((p1 as Number).toLong(), (p2 as Number).toLong())
  }
}
