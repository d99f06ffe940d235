/*
 * Builds shell command lines for Android's `content` tool against the telephony carriers provider,
 * and turns their text output back into JSON. listCommand chains a carrier query, the SELECTED
 * marker, a preferred-APN query and the END marker, and answer splits that combined output at the
 * markers, parsing rows with parseRow and filtering them with shown. clean turns an edited JSON
 * profile into Fields, and saveCommand turns Fields into an insert when id is null or an update by
 * _id otherwise. Text values enter the command only through quote, and numbers only after require
 * or clean has checked them.
 */
package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONObject

object RelioApn {

    private const val CARRIERS = "content://telephony/carriers"

    // Columns read from the carriers provider, in the order the listing prints them.
    val COLUMNS = listOf(
        "_id", "name", "apn", "type", "protocol", "roaming_protocol", "user",
        "password", "authtype", "mmsc", "mmsproxy", "mmsport", "proxy", "port",
        "edited", "carrier_enabled"
    )

    // Markers echoed between the parts of a listing: the selected query follows
    // SELECTED, and END closes the output.
    const val SELECTED = "RELIO-APN-SELECTED"
    const val END = "RELIO-APN-END"

    // APN type keywords accepted in an edited profile.
    val TYPES = setOf(
        "default", "mms", "supl", "dun", "hipri", "fota", "ims", "cbs",
        "ia", "emergency", "mcx", "xcap", "*"
    )

    // Types left out of the listing. A profile carrying only these is still
    // listed when it is the selected one.
    private val HIDDEN = setOf("ims", "ia", "emergency", "mcx", "xcap")

    val PROTOCOLS = setOf("IP", "IPV6", "IPV4V6")

    /**
     * One capture group per column, in COLUMNS order and joined by ", ", anchored at both ends.
     * Every group but the last is lazy, so a value containing commas still matches. For example,
     * "name=A, B, apn=x" yields name "A, B", because the lazy group grows until the following ",
     * apn=" can match.
     */
    private val ROW =
        Regex(
            "^Row: \\d+ " +
                COLUMNS.mapIndexed { i, c ->
                    "${Regex.escape(c)}=(.*${if (i < COLUMNS.size - 1) "?" else ""})"
                }.joinToString(", ") + "$"
        )

    /**
     * Exactly five or six ASCII digits; null fails.
     */
    fun validNumeric(numeric: String?) = numeric != null && numeric.matches(Regex("[0-9]{5,6}"))

    fun listCommand(numeric: String, sub: Int): String {
        // The numeric goes inside the where clause unquoted by quote, so only digits may reach it;
        // a failed require throws IllegalArgumentException.
        require(validNumeric(numeric) && sub in 0..99999)
        val projection = COLUMNS.joinToString(":")
        val query = "content query --uri $CARRIERS --projection $projection --where \"numeric='$numeric'\""
        // The preferred APN of the subscription is queried after the marker.
        val selected = "content query --uri $CARRIERS/preferapn/subId/$sub --projection _id"
        // Each query's stderr is merged into stdout so refusal text reaches refused, and the
        // echoed markers let answer tell the two outputs apart.
        return "$query 2>&1; echo $SELECTED; $selected 2>&1; echo $END"
    }

    fun selectCommand(sub: Int, id: Int): String {
        require(sub in 0..99999 && id > 0)
        return "content update --uri $CARRIERS/preferapn/subId/$sub --bind apn_id:i:$id 2>&1"
    }

    fun deleteCommand(id: Int): String {
        require(id > 0)
        return "content delete --uri $CARRIERS --where \"_id=$id\" 2>&1"
    }

    // Restores the provider's default APNs for this subscription.
    fun resetCommand(sub: Int): String {
        require(sub in 0..99999)
        return "content delete --uri $CARRIERS/restore/subId/$sub 2>&1"
    }

    // Wraps a value in single quotes for the shell, escaping embedded single quotes.
    fun quote(value: String) =
        "'" + buildString {
            for (c in value) {
                // A quote cannot be escaped inside single quotes, so the quoted run is closed, an
                // escaped quote is emitted and the run reopens: it's becomes 'it'\''s'.
                if (c == '\'') append("'\\''") else append(c)
            }
        } + "'"

    /**
     * Accepts printable ASCII from 0x20 to 0x7e and anything above 0xa0, so control characters,
     * DEL and 0x80–0xa0 fail. The empty string passes.
     */
    private fun plain(s: String, max: Int) = s.length <= max &&
        s.all { it.code >= 0x20 && it.code < 0x7f || it.code > 0xa0 }
    /**
     * ASCII letters and digits plus ".-_:" only; empty passes.
     */
    private fun host(s: String, max: Int) = s.length <= max &&
        s.all { (it.isLetterOrDigit() && it.code < 0x80) || it in ".-_:" }
    /**
     * Empty, or one to five ASCII digits.
     */
    private fun number(s: String) = s.isEmpty() || (s.length <= 5 && s.all { it in '0'..'9' })

    /**
     * A missing or JSON-null key reads as "", a string is trimmed, and any other JSON type gives
     * null, which every caller treats as rejection.
     */
    private fun JSONObject.cleanText(key: String): String? {
        val value = opt(key)
        if (value == null || value === JSONObject.NULL) return ""
        return if (value is String) value.trim() else null
    }

    // Validates and normalizes an edited profile: a blank type becomes
    // "default,supl", a blank protocol IPV4V6, a blank roaming protocol follows
    // the protocol, and a missing auth means -1.
    fun clean(o: JSONObject?): Fields? {
        if (o == null) return null
        // Only integral JSON numbers are accepted as an id. Absent or null means a new profile,
        // and any other type rejects the whole profile.
        val id = when (val raw = o.opt("id")) {
            null, JSONObject.NULL -> null
            is Int -> raw
            is Long -> raw.toInt()
            else -> return null
        }
        id?.let { if (it <= 0) return null }
        val name = o.cleanText("name") ?: return null
        if (name.isEmpty() || !plain(name, 64)) return null
        val apn = o.cleanText("apn") ?: return null
        // host permits ':', but the APN name must not contain one.
        if (apn.isEmpty() || !host(apn, 100) || ':' in apn) return null

        val typeInput = o.cleanText("type") ?: return null
        // "default, mms" splits and trims to [default, mms] and is rejoined as "default,mms". A
        // trailing comma leaves an empty entry, which is not in TYPES, so the profile is rejected.
        val types = (typeInput.ifEmpty { "default,supl" })
            .split(',').map { it.trim() }
        if (types.isEmpty() || types.any { it !in TYPES }) return null

        val proto = o.cleanText("proto") ?: return null
        // Matching against PROTOCOLS is case-sensitive: "ipv6" is rejected, while "" becomes
        // IPV4V6.
        val protocol = proto.ifEmpty { "IPV4V6" }.takeIf { it in PROTOCOLS } ?: return null
        val roaming = (o.cleanText("roaming") ?: return null)
            .ifEmpty { protocol }.takeIf { it in PROTOCOLS } ?: return null
        val user = o.cleanText("user") ?: return null
        if (!plain(user, 64)) return null

        // An absent or null pass leaves pass null. A present string is not trimmed, must pass
        // plain, and may be empty. Any other type rejects.
        val pass = if (o.has("pass") && !o.isNull("pass")) {
            (o.opt("pass") as? String)?.takeIf { plain(it, 64) } ?: return null
        } else null

        // Only an Int from -1 to 3 is kept. Absent or null becomes -1, and any other type rejects.
        val auth = when (val raw = o.opt("auth")) {
            null, JSONObject.NULL -> -1
            is Int -> raw.takeIf { it in -1..3 } ?: return null
            else -> return null
        }

        val mmsc = o.cleanText("mmsc") ?: return null
        if (!plain(mmsc, 200) || ' ' in mmsc) return null
        val mmsproxy = o.cleanText("mmsproxy") ?: return null
        if (!host(mmsproxy, 100)) return null
        val mmsport = o.cleanText("mmsport") ?: return null
        if (!number(mmsport)) return null
        val proxy = o.cleanText("proxy") ?: return null
        if (!host(proxy, 100)) return null
        val port = o.cleanText("port") ?: return null
        if (!number(port)) return null

        return Fields(
            id, name, apn, types.joinToString(","), protocol, roaming, user, pass,
            auth, mmsc, mmsproxy, mmsport, proxy, port
        )
    }

    /**
     * String binds are quoted as whole "key:s:value" tokens; integer binds need no quoting.
     */
    fun saveCommand(numeric: String, f: Fields): String {
        require(validNumeric(numeric))
        val bind = mutableListOf<String>()
        fun bindString(key: String, value: String) =
            bind.add("--bind " + quote("$key:s:$value"))
        fun bindInt(key: String, value: Int) =
            bind.add("--bind $key:i:$value")

        bindString("name", f.name)
        bindString("apn", f.apn)
        bindString("type", f.type)
        bindString("protocol", f.protocol)
        bindString("roaming_protocol", f.roaming)
        bindString("user", f.user)
        bindInt("authtype", f.auth)
        bindString("mmsc", f.mmsc)
        bindString("mmsproxy", f.mmsproxy)
        bindString("mmsport", f.mmsport)
        bindString("proxy", f.proxy)
        bindString("port", f.port)
        // Marks the profile as user-edited.
        bindInt("edited", 1)
        // An untouched secret never reaches the request text.
        f.pass?.let { bindString("password", it) }

        // A new profile also gets numeric, mcc and mnc. A five-digit numeric splits into three mcc
        // digits and two mnc digits, a six-digit one into three and three. An update leaves these
        // columns as stored.
        return if (f.id == null) {
            bindString("numeric", numeric)
            bindString("mcc", numeric.take(3))
            bindString("mnc", numeric.drop(3))
            bindInt("carrier_enabled", 1)
            "content insert --uri $CARRIERS ${bind.joinToString(" ")} 2>&1"
        } else {
            "content update --uri $CARRIERS --where \"_id=${f.id}\" ${bind.joinToString(" ")} 2>&1"
        }
    }

    fun parseRow(line: String): Map<String, String>? {
        // trimEnd drops trailing whitespace such as a carriage return before the anchored match.
        // Lines that are not rows return null.
        val m = ROW.find(line.trimEnd()) ?: return null
        return COLUMNS.mapIndexed { i, c ->
            c to m.groupValues[i + 1].let { if (it == "NULL") "" else it }
        }.toMap()
    }

    // A profile is shown when it has no types or any of its types is not hidden.
    fun shown(type: String): Boolean {
        // "ims,ia" gives false, "default,ims" gives true, and "" or " , " gives true.
        val parts = type.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return true
        return parts.any { it !in HIDDEN }
    }

    // `content` reports a provider refusal in its output text.
    fun refused(output: String) = "SecurityException" in output ||
        "Error while accessing provider" in output || "Permission Denial" in output

    // Builds the listing reply from the output of listCommand. Returns null when
    // either marker is missing or the provider refused the query.
    fun answer(output: String, sub: Int, numeric: String): JSONObject? {
        // Both markers must be present, which shows the whole chained command ran to its last
        // echo.
        if (END !in output || SELECTED !in output) return null
        if (refused(output)) return null
        val before = output.substringBefore(END)
        // limit = 2 keeps everything after the first SELECTED in one piece.
        val parts = before.split(SELECTED, limit = 2)
        val listing = parts[0]
        val marker = if (1 < parts.size) parts[1] else ""
        // The first _id= after the marker is the preferred APN. If that query returned no row,
        // selectedId stays null and the reply has no "selected" key.
        val selectedId = Regex("""_id=(\d+)""").find(marker)
            ?.groupValues?.get(1)?.toIntOrNull()
        val apns = JSONArray()
        listing.lineSequence().forEach { line ->
            val row = parseRow(line) ?: return@forEach
            // Rows without an integer _id are dropped.
            val id = row["_id"]?.toIntOrNull() ?: return@forEach
            val type = row["type"] ?: ""
            val isSelected = selectedId != null && id == selectedId
            if (!shown(type) && !isSelected) return@forEach
            // Disabled profiles are skipped unless selected.
            if (row["carrier_enabled"] == "0" && !isSelected) return@forEach
            apns.put(
                JSONObject()
                    .put("id", id)
                    .put("name", row["name"] ?: "")
                    .put("apn", row["apn"] ?: "")
                    .put("type", type)
                    .put("proto", row["protocol"] ?: "")
                    .put("roaming", row["roaming_protocol"] ?: "")
                    .put("user", row["user"] ?: "")
                    .put("pass", (row["password"] ?: "").isNotEmpty())
                    .put("auth", row["authtype"]?.toIntOrNull() ?: -1)
                    .put("mmsc", row["mmsc"] ?: "")
                    .put("mmsproxy", row["mmsproxy"] ?: "")
                    .put("mmsport", row["mmsport"] ?: "")
                    .put("proxy", row["proxy"] ?: "")
                    .put("port", row["port"] ?: "")
                    .put("mine", (row["edited"]?.toIntOrNull() ?: 0) != 0)
            )
        }
        return JSONObject()
            .put("ok", true)
            .put("sub", sub)
            .put("numeric", numeric)
            .put("apns", apns)
            .also { dst -> selectedId?.let { dst.put("selected", it) } }
    }

    /**
     * Output of clean and input to saveCommand. A null id means insert; a null pass means the
     * stored password is not rebound.
     */
    data class Fields(
        val id: Int?,
        val name: String,
        val apn: String,
        val type: String,
        val protocol: String,
        val roaming: String,
        val user: String,
        val pass: String?,
        val auth: Int,
        val mmsc: String,
        val mmsproxy: String,
        val mmsport: String,
        val proxy: String,
        val port: String
    )
}
