package com.ralvotec.relio.settings

/** A guide area: a short intro and the features it groups. */
class GuideAreaPage(host: SettingsHost, private val id: String) : GuidePage(host) {
    override val key = "guides:area:$id"
    /**
     * An unknown area gives an empty title.
     */
    override fun title(): String = guide.area(id)?.title ?: ""
    /**
     * An area with no features does not exist.
     */
    override fun exists(): Boolean = guide.features(id).isNotEmpty()

    override fun build() {
        guide.area(id)?.intro?.let { intro(it) }
        featureRows(ui.section(null), guide.features(id))
    }
}
