package app.tether.data

/** Tells the carrier's answer apart from the screen that was shown before it: the menu that was
 *  answered ([previous]) with the reply still typed in its field ([typed]), and the
 *  "running" dialog with its spinner. */
class AnswerWatch(private val previous: String?, private val typed: String?) {

    /** The last new text seen, answer or not; "" while none. */
    var last: String = ""
        private set

    /** The answer's text once [xml] shows it: a new text on a dialog with a button or a reply
     *  field; null until then. */
    fun see(xml: String): String? {
        val text = UssdScreen.text(xml) ?: return null
        val nodes = UssdScreen.nodes(xml)
        if (nodes.any { UssdScreen.attr(it, "class") == "android.widget.ProgressBar" }) return null
        // The same text counts again only once the typed reply has left the field: a carrier
        // may answer with the menu it showed before.
        if (text == previous && (typed == null || UssdScreen.field(xml) == typed)) return null
        last = text
        val settled = UssdScreen.waitsForReply(xml) ||
            UssdScreen.centre(xml, "button1") != null || UssdScreen.centre(xml, "button2") != null
        return if (settled) text else null
    }
}
