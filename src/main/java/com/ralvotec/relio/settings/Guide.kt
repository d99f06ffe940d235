package com.ralvotec.relio.settings

import com.ralvotec.relio.tutorial.Tutorials
import org.json.JSONArray
import org.json.JSONObject

/**
 * The help guide, decoded from one JSON file of schema `relio-guide/1`.
 *
 * A missing, broken or wrong-language file never takes the guide with it:
 * loading falls back to English (see [candidates]).
 */
class Guide(
    val language: String,
    val name: String,
    /** `rtl`, or anything else for left-to-right. */
    val direction: String,
    private val ui: Map<String, String>,
    private val platforms: Map<String, String>,
    val statuses: List<Status>,
    val areas: List<Area>,
    val features: List<Feature>,
    val setup: Setup,
    val troubleshooting: Troubleshooting,
    val faq: Faq,
    /** The parsed tutorials, or null when the file carries none or they fail to parse. */
    val tutorials: Tutorials? = null,
) {
    /**
     * Only the exact lowercase "rtl" turns this on.
     */
    val rtl: Boolean get() = direction == "rtl"

    /** The localized interface string, or "" when the guide has none. */
    fun ui(key: String): String = ui[key].orEmpty()

    /** The localized name of a platform tag, or the tag itself. */
    fun platformName(tag: String): String = platforms[tag] ?: tag

    /** Features for this platform (`android` or `both`). */
    val shownFeatures: List<Feature> by lazy { features.filter(::isShown) }

    /**
     * Searches shownFeatures, not features, so an iphone-only id returns null even though the file
     * holds it.
     */
    fun feature(id: String): Feature? = shownFeatures.find { it.id == id }
    fun area(id: String): Area? = areas.find { it.id == id }
    fun status(id: String): Status? = statuses.find { it.id == id }

    /** Only areas that carry a feature this build shows. */
    val shownAreas: List<Area> by lazy {
        // Areas with no shown feature are dropped; the rest keep the file's area order, not
        // feature order.
        val shown = shownFeatures.map { it.area }.toSet()
        areas.filter { it.id in shown }
    }

    fun features(area: String): List<Feature> = shownFeatures.filter { it.area == area }

    /** Related features this build has, in the order the guide gave them. */
    fun shownFeatures(ids: List<String>): List<Feature> =
        ids.distinct().mapNotNull { feature(it) }

    /**
     * With duplicate ids, the first match wins.
     */
    fun section(id: String): Section? = setup.sections.find { it.id == id }
    fun problem(id: String): Problem? = troubleshooting.items.find { it.id == id }
    fun question(id: String): Question? = faq.items.find { it.id == id }

    /**
     * Group ids are not checked against the groups list, so an item whose group is unlisted is
     * reachable only by asking for that id.
     */
    fun problems(group: String): List<Problem> = troubleshooting.items.filter { it.group == group }
    fun questions(group: String): List<Question> = faq.items.filter { it.group == group }

    /**
     * Built on first search and reused afterwards.
     */
    internal val searchIndex: GuideSearch.Index by lazy { GuideSearch.index(this) }

    data class Status(
        val id: String,
        val badge: String,
        val label: String,
        val description: String,
    )

    data class Area(
        val id: String,
        val title: String,
        val intro: String,
    )

    data class Feature(
        val id: String,
        val area: String,
        val status: String,
        val platform: String,
        val appStore: Boolean,
        /** Feature ids worth reading alongside this one. */
        val related: List<String>,
        val title: String,
        val summary: String,
        val audience: String,
        /** Where to find it, in this guide's own words. */
        val where: String,
        val steps: List<String>,
        val requires: String,
        val limits: List<String>,
    )

    data class Setup(val title: String, val intro: String, val sections: List<Section>)

    data class Section(
        val id: String,
        val platform: String,
        val features: List<String>,
        val title: String,
        val summary: String,
        val steps: List<String>,
        val note: String,
    )

    data class Troubleshooting(
        val title: String,
        val intro: String,
        val groups: List<Group>,
        val items: List<Problem>,
    )

    data class Faq(
        val title: String,
        val intro: String,
        val groups: List<Group>,
        val items: List<Question>,
    )

    data class Group(val id: String, val title: String)

    data class Problem(
        val id: String,
        val group: String,
        val appStore: Boolean,
        val features: List<String>,
        val problem: String,
        val cause: String,
        val fix: List<String>,
    )

    data class Question(
        val id: String,
        val group: String,
        val appStore: Boolean,
        val features: List<String>,
        val question: String,
        val answer: String,
    )

    companion object {
        /** The one schema this reader understands.  A file with another `schema` is rejected. */
        const val SCHEMA = "relio-guide/1"

        // Always the last candidate, so "zh-Hans" tries "zh-Hans", "zh", "en", while "en" or ""
        // tries only "en".
        const val ENGLISH = "en"

        /** Language tags of the guides. */
        val LANGUAGES = listOf("en", "ar", "tr", "es", "de", "fr", "it", "ur", "zh-Hans", "fa")

        const val DIR = "guides"
        // What this build shows; PLATFORM_TAGS below is the wider set a file may contain.
        val PLATFORMS = setOf("android", "both")
        val STATUS_IDS = setOf("verified", "partial", "built", "planned")
        private val PLATFORM_TAGS = setOf("iphone", "android", "both")

        /** Whether a feature is for this platform (`android` or `both`). */
        fun isShown(f: Feature) = f.platform in PLATFORMS

        /**
         * Decodes a file by its own `language` tag, not by the caller's hope: a
         * stale or wrong-language file is treated exactly like a missing one.
         */
        fun parseOrNull(text: String?, language: String): Guide? {
            // A read that failed or found nothing is treated like a parse failure.
            if (text == null) return null
            // Any parse failure becomes null, whether a JSON error or a failed require, so one bad
            // field rejects the whole file rather than yielding a partial guide.
            val guide = runCatching { parse(text) }.getOrNull() ?: return null
            // Matches the file's own tag exactly, so a file asked for as "zh-Hans" must say
            // "zh-Hans"; a mismatch returns null and load moves on to the next candidate.
            return guide.takeIf { it.language == language }
        }

        /**
         * The tags to try, most specific first: exact, then its primary subtag,
         * then English.
         */
        fun candidates(language: String): List<String> =
            listOf(language, language.substringBefore('-'), ENGLISH)
                .filter { it.isNotEmpty() }
                .distinct()

        /** The first candidate guide that can be read and parsed, or null. */
        fun load(language: String, read: (String) -> String?): Guide? =
            candidates(language).firstNotNullOfOrNull { parseOrNull(runCatching { read(it) }.getOrNull(), it) }

        /** Strips trailing full stops, colons and spaces from a label. */
        fun heading(label: String): String = label.trimEnd('.', ':', '\uff1a', '\u3002', ' ', '\u00a0', '\u202f')

        fun parse(text: String): Guide {
            val json = JSONObject(text)
            require(json.getString("schema") == SCHEMA) { "schema ${json.optString("schema")}" }

            val statuses = objects(json.getJSONArray("statuses")).map {
                val status = Status(it.getString("id"), it.getString("badge"),
                    it.getString("label"), it.getString("description"))
                // An unknown status id fails the whole parse, which sends load to the next
                // candidate language.
                require(status.id in STATUS_IDS) { "status ${status.id}" }
                status
            }

            val features = objects(json.getJSONArray("features")).map {
                val feature = Feature(
                    id = it.getString("id"),
                    area = it.getString("area"),
                    status = it.getString("status"),
                    platform = it.getString("platform"),
                    appStore = it.optBoolean("appStore", true),
                    related = strings(it.optJSONArray("related")),
                    title = it.getString("title"),
                    summary = it.getString("summary"),
                    audience = it.getString("audience"),
                    where = it.getString("where"),
                    steps = strings(it.getJSONArray("steps")),
                    requires = it.getString("requires"),
                    limits = strings(it.getJSONArray("limits")),
                )
                require(feature.status in STATUS_IDS) { "${feature.id}: status ${feature.status}" }
                // Files may also carry iphone features; these parse but isShown filters them out
                // of every shown list.
                require(feature.platform in PLATFORM_TAGS) { "${feature.id}: platform ${feature.platform}" }
                feature
            }

            val setupJson = json.getJSONObject("setup")
            // Unlike features, section platforms are not checked against PLATFORM_TAGS.
            val sections = objects(setupJson.getJSONArray("sections")).map {
                Section(
                    id = it.getString("id"),
                    platform = it.getString("platform"),
                    features = strings(it.optJSONArray("features")),
                    title = it.getString("title"),
                    summary = it.optString("summary"),
                    steps = strings(it.getJSONArray("steps")),
                    note = it.optString("note"),
                )
            }

            val contentJson = json.getJSONObject("troubleshooting")
            val content = Troubleshooting(
                title = contentJson.getString("title"),
                intro = contentJson.optString("intro"),
                groups = groups(contentJson.getJSONArray("groups")),
                items = objects(contentJson.getJSONArray("items")).map {
                    Problem(
                        id = it.getString("id"),
                        group = it.getString("group"),
                        appStore = it.optBoolean("appStore", true),
                        features = strings(it.optJSONArray("features")),
                        problem = it.getString("problem"),
                        cause = it.getString("cause"),
                        fix = strings(it.getJSONArray("fix")),
                    )
                },
            )

            val faqJson = json.getJSONObject("faq")
            val faq = Faq(
                title = faqJson.getString("title"),
                intro = faqJson.optString("intro"),
                groups = groups(faqJson.getJSONArray("groups")),
                items = objects(faqJson.getJSONArray("items")).map {
                    Question(
                        id = it.getString("id"),
                        group = it.getString("group"),
                        appStore = it.optBoolean("appStore", true),
                        features = strings(it.optJSONArray("features")),
                        question = it.getString("question"),
                        answer = it.getString("answer"),
                    )
                },
            )

            // language comes from the file, not from the requested tag; parseOrNull relies on this
            // to spot wrong-language files.
            return Guide(
                language = json.getString("language"),
                name = json.getString("name"),
                direction = json.optString("direction", "ltr"),
                ui = strings(json.getJSONObject("ui")),
                platforms = strings(json.getJSONObject("platforms")),
                statuses = statuses,
                areas = objects(json.getJSONArray("areas")).map {
                    Area(it.getString("id"), it.getString("title"), it.optString("intro"))
                },
                features = features,
                setup = Setup(setupJson.getString("title"), setupJson.optString("intro"), sections),
                troubleshooting = content,
                faq = faq,
                // Malformed or absent tutorials don't fail the guide.
                tutorials = runCatching { Tutorials.parse(json.optJSONObject("tutorials")) }.getOrNull(),
            )
        }

        // A non-object element throws and fails the parse.
        private fun objects(array: JSONArray): List<JSONObject> =
            (0 until array.length()).map { array.getJSONObject(it) }

        // A missing optional array gives an empty list; a non-string element throws and fails the
        // parse.
        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }

        private fun groups(array: JSONArray): List<Group> =
            objects(array).map { Group(it.getString("id"), it.getString("title")) }

        private fun strings(obj: JSONObject): Map<String, String> =
            obj.keys().asSequence().associateWith(obj::getString)
    }
}
