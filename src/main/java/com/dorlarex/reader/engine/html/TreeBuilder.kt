package com.dorlarex.reader.engine.html

/**
 * Builds the element tree out of tokens with simplified HTML5 insertion rules:
 * unknown elements are kept, void elements never nest, and the implied end tags of
 * p, list items, cells and similar elements are applied.
 */
internal class TreeBuilder : HtmlTokenizer.Sink {

    val root = Element("#root", emptyMap())

    /** Set after a `<br>` start tag, so that a following `</br>` adds no second break. */
    private var brJustOpened = false

    /**
     * Stack of open elements; the root sits at index 0 and is never removed, so open.last() always
     * exists.
     */
    private val open = ArrayList<Element>().also { it += root }

    fun build(text: String): Element {
        HtmlTokenizer(text, this).run()
        return root
    }

    override fun start(name: String, attrs: Map<String, String>, selfClosing: Boolean) {
        // Set on every start tag, so only a </br> right after <br> is swallowed.
        brJustOpened = name == "br" && !selfClosing

        // Any tag outside IN_HEAD ends an open head before the other rules run.
        if (name !in IN_HEAD) leaveHead()
        if (name in CLOSES_P) closeParagraph()
        when {
            name == "li" -> closeItem(setOf("li"))
            // dd and dt are one family: neither can open inside the other.
            name in setOf("dd", "dt") -> closeItem(setOf("dd", "dt"))
            // A row closes an open row, but not across a table or row group.
            name == "tr" -> closeUpTo(setOf("tr"), setOf("table", "thead", "tbody", "tfoot"))
            // A cell left open without its closing tag gives way to the next one.
            name == "td" || name == "th" -> closeUpTo(setOf("td", "th"), setOf("tr", "table"))
            name == "thead" || name == "tbody" || name == "tfoot" ->
                closeUpTo(setOf("thead", "tbody", "tfoot"), setOf("table"))
            name == "option" -> closeUpTo(setOf("option"), setOf("select"))
            // An open anchor is closed by a new one, but not across a block.
            name == "a" -> closeUpTo(setOf("a"), BLOCKS)
            // A new heading closes an open one only when that heading is the innermost element.
            name in HEADINGS -> if (open.last().name in HEADINGS) open.removeAt(open.lastIndex)
            // A repeated html, body or head, or a head after body, is dropped with its attributes.
            name == "html" || name == "body" || name == "head" -> {
                if (open.any { it.name == name }) return
                if (name == "head" && open.any { it.name == "body" }) return
            }
        }

        val element = Element(name, attrs)
        open.last().add(element)
        // A self-closing tag of any element gets no children.
        if (!selfClosing && name !in VOID) open += element
    }

    override fun end(name: String) {
        if (name == "br") {
            // A lone </br> still adds a break.
            if (!brJustOpened) start("br", emptyMap(), selfClosing = true)
            brJustOpened = false
            return
        }
        brJustOpened = false

        // Closing body, html or the root is ignored, so later content still lands in the tree.
        if (name == "body" || name == "html" || name == "#root") return

        // Closing an inline element is ignored while a block opened inside it is still open.
        val matching = if (name in HEADINGS) HEADINGS else setOf(name)
        val target = open.indexOfLast { it.name in matching }
        // -1 means no open match; the root is never closed.
        if (target <= 0) return
        if (name in INLINE && (target + 1 until open.size).any { open[it].name in BLOCKS }) return
        // Elements left open inside the closed one are closed with it.
        while (open.size > target) open.removeAt(open.lastIndex)
    }

    override fun text(text: String) {
        brJustOpened = false
        // Only non-whitespace text ends the head.
        if (open.last().name == "head" && text.any { it !in SPACES }) leaveHead()

        val owner = open.last()
        val last = owner.children.lastOrNull()
        // Text split by an ignored tag joins the previous text node, e.g. a, </body>, b give one
        // node ab.
        if (last is Text) last.text += text else owner.add(Text(text))
    }

    private fun leaveHead() {
        if (open.last().name == "head") open.removeAt(open.lastIndex)
    }

    private fun closeParagraph() {
        // Only a p not hidden behind a P_SCOPE element is closed.
        for (i in open.indices.reversed()) {
            val name = open[i].name
            when {
                name == "p" -> {
                    while (open.size > i) open.removeAt(open.lastIndex)
                    return
                }
                name in P_SCOPE -> return
            }
        }
    }

    private fun closeItem(stop: Set<String>) {
        // An item closes an earlier one unless another block (other than address,
        // div or p) lies between them.
        for (i in open.indices.reversed()) {
            val name = open[i].name
            when {
                name in stop -> {
                    while (open.size > i) open.removeAt(open.lastIndex)
                    return
                }
                name in BLOCKS && name != "address" && name != "div" && name != "p" -> return
            }
        }
    }

    private fun closeUpTo(targets: Set<String>, boundary: Set<String>) {
        for (i in open.indices.reversed()) {
            val name = open[i].name
            when {
                name in targets -> {
                    while (open.size > i) open.removeAt(open.lastIndex)
                    return
                }
                // A boundary stops the search, so a tag inside a nested table or section never
                // closes one outside it.
                name in boundary -> return
            }
        }
    }

    companion object {
        // ASCII whitespace.
        const val SPACES = " \t\n\u000C\r"

        val HEADINGS = setOf("h1", "h2", "h3", "h4", "h5", "h6")

        val IN_HEAD = setOf(
            "base", "basefont", "bgsound", "link", "meta", "title",
            "noscript", "noframes", "style", "script", "template", "head", "html"
        )

        val VOID = setOf(
            "area", "base", "basefont", "br", "col", "embed", "frame", "hr", "img",
            "input", "keygen", "link", "meta", "param", "source", "track", "wbr",
            // A page break marker with no content.
            "mbp:pagebreak"
        )

        val CLOSES_P = setOf(
            "address", "article", "aside", "blockquote", "center", "details", "dialog",
            "dir", "div", "dl", "fieldset", "figcaption", "figure", "footer", "form",
            "h1", "h2", "h3", "h4", "h5", "h6", "header", "hgroup", "hr", "main",
            "menu", "nav", "ol", "p", "pre", "section", "summary", "table", "ul",
            "li", "dd", "dt", "xmp", "listing", "plaintext"
        )

        val P_SCOPE = setOf(
            "html", "table", "td", "th", "caption", "button", "object", "marquee",
            "applet", "template"
        )

        val BLOCKS = CLOSES_P + setOf(
            "body", "html", "td", "th", "tr", "tbody", "thead", "tfoot", "caption"
        )

        /** Formatting elements, the ones that never swallow a block they interleave. */
        val INLINE = setOf(
            "a", "b", "big", "code", "del", "em", "font", "i", "ins", "kbd", "q", "s",
            "samp", "small", "span", "strike", "strong", "sub", "sup", "u", "var",
            "abbr", "acronym", "cite", "dfn", "mark", "tt"
        )
    }
}
