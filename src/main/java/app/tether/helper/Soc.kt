/*
 * picks the chip maker from system props. live reads the soc manufacturer (Build.SOC_MANUFACTURER
 * on sdk 31 and up), board platform and hardware once; detect matches them in fixed order; of maps
 * an audio family back to a soc.
 */
package app.tether.helper

import android.os.Build

/** cpu maker, from props only. board prefixes tell mediatek, qualcomm, unisoc, exynos apart */
enum class Soc(val wire: String, val label: String) {
  MEDIATEK("mediatek", "MediaTek"),
  QUALCOMM("qualcomm", "Qualcomm"),
  UNISOC("unisoc", "Unisoc"),
  EXYNOS("exynos", "Exynos"),
  OTHER("other", "unknown");

  companion object {
    private val QCOM = Regex("^(msm|sdm|sm|apq|qcs|lahaina|kona|taro|kalama|pineapple|sun|lito|bengal|holi|trinket|atoll|parrot|crow|blair)")
    private val UNI = Regex("^(ums|sp\\d|sc98)")

    /**
     * lazy, so the props are read once per process; a failed prop read gives null, which detect
     * treats as empty.
     */
    val live: Soc by lazy {
      detect(
        if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else prop("ro.soc.manufacturer"),
        prop("ro.board.platform"),
        prop("ro.hardware"),
      )
    }

    fun detect(soc: String?, platform: String?, hardware: String?): Soc {
      val m = soc.orEmpty().trim().lowercase(); val p = platform.orEmpty().trim().lowercase(); val h = hardware.orEmpty().trim().lowercase()
      // first match wins, so mediatek is tried before the rest: platform "mt6789" gives MEDIATEK,
      // "sm8550" or hardware "qcom" gives QUALCOMM, "ums512" gives UNISOC.
      return when {
        m.contains("mediatek") || m == "mtk" || p.startsWith("mt") || h.startsWith("mt") -> MEDIATEK
        m == "qti" || m.contains("qualcomm") || h == "qcom" || QCOM.containsMatchIn(p) -> QUALCOMM
        m.contains("unisoc") || m.contains("spreadtrum") || UNI.containsMatchIn(p) || UNI.containsMatchIn(h) -> UNISOC
        m.contains("samsung") || p.startsWith("exynos") || p.startsWith("s5e") || p.startsWith("universal")
          || h.startsWith("exynos") || h.startsWith("s5e") || h.startsWith("universal") -> EXYNOS
        else -> OTHER
      }
    }

    /**
     * samsung qualcomm folds into QUALCOMM; SAMSUNG_OTHER and OTHER both give OTHER.
     */
    fun of(family: AudioFamily): Soc = when (family) {
      AudioFamily.MEDIATEK -> MEDIATEK
      AudioFamily.QUALCOMM, AudioFamily.SAMSUNG_QUALCOMM -> QUALCOMM
      AudioFamily.UNISOC -> UNISOC
      AudioFamily.SAMSUNG_EXYNOS -> EXYNOS
      AudioFamily.SAMSUNG_OTHER, AudioFamily.OTHER -> OTHER
    }

    private fun prop(name: String): String? = runCatching {
      Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as String
    }.getOrNull()
  }
}
