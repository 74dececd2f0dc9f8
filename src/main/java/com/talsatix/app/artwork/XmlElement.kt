package com.talsatix.app.artwork

/** A parsed element; children are nested [XmlElement]s or text [String]s. */
class XmlElement(val name: String, val attributes: Map<String, String>) {

    /**
     * Each entry is expected to be an XmlElement or a String. textContent casts anything else to
     * String and throws.
     */
    val children = ArrayList<Any>()

    /** Concatenated descendant text with no separator — `<p>a<b>b</b>c</p>` is `abc`. */
    fun textContent(): String {
        val out = StringBuilder()
        fun walk(node: XmlElement) {
            node.children.forEach { child -> if (child is XmlElement) walk(child) else out.append(child as String) }
        }
        walk(this)
        return out.toString()
    }
}
