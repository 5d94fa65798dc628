package com.dorlarex.reader.engine.mobi

/**
 * Turns a decoded KF7 book into anchored HTML plus a TOC. KF7 text carries
 * navigation as `filepos` targets and images as `recindex` references; both
 * are made to resolve inside a single HTML stream.
 */
object Kf7 {
    /**
     * Leading zeros and optional quotes are dropped, so filepos=0000001234 yields 1234, matching
     * the Latin-1 offset.
     */
    private val FILEPOS = Regex("""filepos=\"?0*(\d+)\"?""")
    private val RECINDEX = Regex("""\b(?:hi|low)?recindex=\"?0*(\d+)\"?""")
    private val GUIDE_TOC = Regex(
        """<reference\s[^>]*type=\"toc\"[^>]*>""", RegexOption.IGNORE_CASE,
    )
    private val TITLE_ATTR = Regex("""title=\"([^\"]*)\"""")

    class Result(val html: String, val toc: List<Pair<String, String>>)

    fun build(text: ByteArray, ncx: MobiIndex): Result {
        // Latin-1 maps every byte to one char, so string offsets equal byte offsets.
        val s = String(text, Charsets.ISO_8859_1)

        // Anchors are registered in the original offset space before any insertion.
        val marks = ArrayList<Anchors.Mark>()
        // Digit runs too long for Int are skipped instead of anchored.
        for (m in FILEPOS.findAll(s)) m.groupValues[1].toIntOrNull()?.let { marks.add(Anchors.Mark(it, it)) }

        val toc = ArrayList<Pair<String, String>>()
        for (e in ncx.entries) {
            // NCX entries without a position are skipped.
            val pos = e.value(1)?.toInt() ?: continue
            val title = ncx.string(e.value(3))
            if (title.isBlank()) continue
            toc.add(title to Anchors.id(pos))
            marks.add(Anchors.Mark(pos, pos))
        }
        // Without NCX entries, fall back to the guide's toc reference.
        if (toc.isEmpty()) {
            GUIDE_TOC.find(s)?.let { ref ->
                val filepos = FILEPOS.find(ref.value)?.groupValues?.get(1)?.toIntOrNull()
                if (filepos != null) {
                    val title = TITLE_ATTR.find(ref.value)?.groupValues?.get(1)?.ifBlank { null } ?: "Contents"
                    toc.add(title to Anchors.id(filepos))
                }
            }
        }

        // Insertion happens only after every mark is collected, since inserted anchors shift later
        // offsets.
        val body = Anchors.insert(s, marks)
        // A digit run too long for Int is left as it stands, as the marking pass skipped it.
        var out = FILEPOS.replace(body) { m -> m.groupValues[1].toIntOrNull()?.let { "href=\"#${Anchors.id(it)}\"" } ?: m.value }
        // hirecindex, lowrecindex and recindex all map to the same img name.
        out = RECINDEX.replace(out) { m -> m.groupValues[1].toIntOrNull()?.let { "src=\"img$it\"" } ?: m.value }
        return Result(out, toc)
    }
}
