/*
 * combines audio family, soc and field test results into the route list a phone may try, and
 * explains routes it cannot use. table builds the order from MethodOrder, realCall filters it, and
 * notPossible gives the reason for a refused route.
 */
package app.tether.helper

/** where soc, maker and method filters meet */
object SocGate {
  const val NOT_POSSIBLE = "not possible here"

  val SAMSUNG_TEST_FIRST = setOf("mtk_bgs", "unisoc_mix")

  fun samsung(f: AudioFamily): Boolean =
    f == AudioFamily.SAMSUNG_EXYNOS || f == AudioFamily.SAMSUNG_QUALCOMM || f == AudioFamily.SAMSUNG_OTHER

  fun describe(caps: DeviceCaps): String =
    "this phone: ${if (samsung(caps.family)) "Samsung, " else ""}${caps.soc.label} SoC"

  /**
   * only mediatek and unisoc have their own order to lend a samsung phone; other socs give null.
   */
  fun socFamily(soc: Soc): AudioFamily? = when (soc) {
    Soc.MEDIATEK -> AudioFamily.MEDIATEK
    Soc.UNISOC -> AudioFamily.UNISOC
    else -> null
  }

  fun table(family: AudioFamily, soc: Soc, sdk: Int): List<String> {
    val soced = socFamily(soc)
    if (!samsung(family) || soced == null) return MethodOrder.table(family, sdk)
    // e.g. base [a, b, L] with L last resort becomes [a, b, samsung_tx, L]; with no last resort
    // samsung_tx goes at the end, and distinct drops any later duplicate.
    val base = MethodOrder.table(soced, sdk)
    val last = base.indexOfFirst { it in UplinkRoutes.LAST_RESORT }.let { if (it < 0) base.size else it }
    return (base.take(last) + "samsung_tx" + base.drop(last)).distinct()
  }

  fun testFirst(method: String, samsung: Boolean): Boolean =
    CallFwd.isMethod(method) || (samsung && method in SAMSUNG_TEST_FIRST)

  // test-first methods stay on real calls only once they passed the field test
  fun realCall(base: List<String>, fieldPassed: List<String>?, samsung: Boolean): List<String> =
    base.filter { !testFirst(it, samsung) || fieldPassed?.contains(it) == true }

  /**
   * null means allowed; intercept is refused only when interceptable is exactly false, so null
   * still allows it.
   */
  fun notPossible(method: String, caps: DeviceCaps): String? = when (method) {
    "telephony_tx" -> if (caps.telephonyOut) null
      else "$NOT_POSSIBLE: no TELEPHONY output device (Telephony Tx) to route its track to; ${describe(caps)}"
    "policy_mix" -> if (caps.telephonyOut) null
      else "$NOT_POSSIBLE: no TELEPHONY output device (Telephony Tx) to route its track to; ${describe(caps)}"
    "intercept" -> if (caps.interceptable != false) null
      else "$NOT_POSSIBLE: Android reports this phone's call audio as not interceptable (no TELEPHONY Tx/Rx pair), so the interception track is refused at open; ${describe(caps)}"
    else -> null
  }
}
