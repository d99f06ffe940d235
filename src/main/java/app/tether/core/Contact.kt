package app.tether.core

import org.json.JSONArray
import org.json.JSONObject

/** A contact on the directory reply. */
data class Contact(
    val id: Long, val name: String,
    val phones: List<Phone>, val emails: List<String>,
    val photo: String?,            // optional photo, or null
    val starred: Boolean) {

    fun json(): JSONObject {
        val o = JSONObject()
            .put("id", id).put("name", name)
            .put("phones", JSONArray(phones.map { it.json() }))
            .put("emails", JSONArray(emails))
            .put("starred", starred)
        // The photo key is left out entirely when there is no photo, rather than written as a JSON
        // null.
        photo?.let { o.put("photo", it) }
        return o
    }

    /** Rough weight for the directory splitter. */
    fun weight(): Int {
        // For example, name "Ann" with one phone, no emails and no photo gives 80 + 6 + 40 = 126.
        var w = 80 + name.length * 2             // node overhead + name
        w += phones.size * 40
        emails.forEach { w += 4 + it.length }
        photo?.let { w += it.length }
        return w
    }
}
