package app.tether.helper

/** The phone's call-audio family: the SoC maker, and whether Samsung built the audio on top of it. */
enum class AudioFamily(val wire: String) {
    MEDIATEK("mediatek"),
    QUALCOMM("qualcomm"),
    SAMSUNG_QUALCOMM("samsung-qualcomm"),
    UNISOC("unisoc"),
    SAMSUNG_EXYNOS("samsung-exynos"),
    SAMSUNG_OTHER("samsung-other"),
    OTHER("other"),
}
