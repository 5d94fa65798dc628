package com.dorlarex.reader.engine.html

class Element(val name: String, val attrs: Map<String, String>) : Node() {
    /** The name without its namespace prefix. */
    val local: String = name.substringAfterLast(':')
    private val kids = ArrayList<Node>()
    val children: List<Node> get() = kids
    fun attr(name: String): String? = attrs[name]

    /** This element's identifier, trimmed; null when missing or blank. */
    val id: String? get() = attrs["id"]?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The fragment that lands on this element: its [id], or else, for elements of one tag, its
     * trimmed `name` attribute.
     */
    val anchor: String? get() = id
        ?: if (name == "a") attrs["name"]?.trim()?.takeIf { it.isNotEmpty() } else null

    val classes: Set<String>
        get() = attrs["class"]?.split(' ', '\t', '\n', '\r', '\u000C')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    internal fun add(node: Node) { node.parent = this; kids.add(node) }

    val elements: List<Element> get() = kids.filterIsInstance<Element>()

    /** The first element named [name] under this one, depth first. */
    fun first(name: String): Element? {
        for (c in kids.filterIsInstance<Element>()) {
            if (c.named(name)) return c
            val f = c.first(name)
            if (f != null) return f
        }
        return null
    }

    /** Every element named [name] under this one, in document order. */
    fun all(name: String): List<Element> {
        val out = ArrayList<Element>()
        collect(name, out)
        return out
    }

    private fun collect(name: String, into: MutableList<Element>) {
        for (c in kids.filterIsInstance<Element>()) {
            if (c.named(name)) into.add(c)
            c.collect(name, into)
        }
    }

    /** Whether this element has [name], or, when [name] has no prefix, has it as its local name. */
    fun named(name: String): Boolean = this.name == name || (':' !in name && local == name)

    /** The text under this element, with script and style content left out. */
    fun text(): String {
        val sb = StringBuilder()
        gather(sb)
        return sb.toString().split(' ', '\t', '\n', '\r', '\u000C').filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun gather(sb: StringBuilder) {
        for (c in kids) when (c) {
            is Text -> sb.append(c.text)
            is Element -> when {
                c.name == "br" -> sb.append(' ')
                c.name == "script" || c.name == "style" -> {}
                else -> c.gather(sb)
            }
        }
    }
}
