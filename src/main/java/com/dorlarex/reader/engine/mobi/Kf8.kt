package com.dorlarex.reader.engine.mobi

/**
 * KF8 support for [Mobi].
 *
 * The text blob is split into flows by the FDST record: flow 0 holds the
 * skeletons and their fragments, later flows hold stylesheets and other
 * resources. Each skeleton is rebuilt by inserting its fragments, and the
 * result is rendered as one `<div>` per skeleton, in text order, separated by
 * page breaks. `kindle:pos` links become `#` anchors into that stream and
 * `kindle:embed` references become `imgN` names.
 */
internal object Kf8 {
    class Result(val html: String, val toc: List<Pair<String, String>>)

    private class Skeleton(
        val start: Int,
        val length: Int,
    ) {
        // Text after fragment reassembly; until then rebuiltLength is the raw span.
        var built: String = ""
        var rebuiltLength: Int = length
    }

    private class Fragment(
        val insertPos: Int,
        val skeleton: Int,
        val relStart: Int,
        val length: Int,
    )

    /** Assembles the KF8 render markup and its table of contents. */
    @Throws(MobiException::class)
    fun build(
        raw: ByteArray,
        header: MobiHeader,
        db: PalmDb,
        base: Int,
    ): Result {
        // Latin-1 keeps byte offsets equal to char indices.
        val text = raw.toString(Charsets.ISO_8859_1)
        val flows = buildFlows(db, header, base, text)
        val skel = flows[0]

        val skels = skeletons(MobiIndex.read(db, header.skelIndex + base), skel.length)
        val frags = fragments(MobiIndex.read(db, header.fragIndex + base), skels)
        rebuild(skel, skels, frags)

        // -- anchor gathering ------------------------------------------------
        val posOffsets = linkedSetOf<Int>()
        /**
         * Links are searched in the raw flow-0 text. The linked set keeps one mark per offset and
         * keeps first-seen order.
         */
        for (m in POS_LINK.findAll(skel)) resolve(m, frags)?.let { posOffsets.add(it) }

        val toc = tocAnchors(MobiIndex.read(db, header.ncxIndex + base), frags)
        /**
         * Only TOC ids that read back as "pos" plus a number get a mark. Others add nothing.
         */
        for ((_, id) in toc) id.removePrefix("pos").toIntOrNull()?.let { posOffsets.add(it) }

        // -- render ----------------------------------------------------------
        val styles = LinkedHashMap<String, String>()
        val docs = skels.map { s ->
            val owned = posOffsets.filter { it >= s.start && it < s.start + s.rebuiltLength }
            val marks = owned.map { Anchors.Mark(it, it - s.start) }
            body(s, marks, flows, styles)
        }

        val html = StringBuilder(skel.length + 4096)
        html.append("<html><head><meta charset=\"utf-8\"/>")
        for ((flowId, css) in styles) {
            html.append("<style type=\"text/css\" data-flow=\"").append(flowId).append("\">\n")
                .append(css).append("\n</style>")
        }
        html.append("</head><body>")
        docs.forEachIndexed { i, doc ->
            if (i > 0) html.append("<mbp:pagebreak/>")
            html.append(doc)
        }
        html.append("</body></html>")

        // kindle:pos targets become `#` anchors; kindle:embed references become `imgN` names.
        var out = POS_LINK.replace(html) { m ->
            resolve(m, frags)?.let { "#" + Anchors.id(it) } ?: "#"
        }
        out = EMBED.replace(out) { m ->
            base32(m.groupValues[1])?.let { "img" + it } ?: ""
        }
        return Result(out, toc)
    }

    /**
     * The flow blobs named by the FDST flow table: flow 0 is the skeleton text,
     * the rest are stylesheets or other resource documents. Without a usable
     * FDST record the whole [text] is the only flow.
     */
    @Throws(MobiException::class)
    private fun buildFlows(
        db: PalmDb,
        header: MobiHeader,
        base: Int,
        text: String,
    ): List<String> {
        val fdstIx = if (header.fdstIndex == Bytes.NONE) Bytes.NONE else base + header.fdstIndex
        if (fdstIx == Bytes.NONE || !db.has(fdstIx) || db.tag(fdstIx) != "FDST") return listOf(text)
        // FDST: flow count at offset 8, then `count` pairs of (int start, int end)
        // from offset 12.
        val rec = db.record(fdstIx)
        val count = Bytes.index(rec, 8)
        // The table must fit the record. For example, count 3 needs 12 + 24 = 36 bytes.
        if (count <= 0 || 12 + count.toLong() * 8 > rec.size) return listOf(text)
        return List(count) { i ->
            val start = Bytes.index(rec, 12 + i * 8).coerceIn(0, text.length)
            // end is clamped to at least start, so substring never receives a reversed range.
            val end = Bytes.index(rec, 16 + i * 8).coerceIn(start, text.length)
            text.substring(start, end)
        }
    }

    // -- skeletons & fragments -----------------------------------------------

    private fun skeletons(
        idx: MobiIndex,
        textLength: Int,
    ): List<Skeleton> {
        val out = mutableListOf<Skeleton>()
        for (e in idx.entries) {
            val start = e.value(6, 0)?.toInt() ?: continue
            val length = e.value(6, 1)?.toInt() ?: continue
            // Entries starting past the text are skipped, and lengths are clipped to the text end.
            // For example, start 90, length 20 and text 100 give length 10.
            if (start < 0 || length < 0 || start > textLength) continue
            out.add(Skeleton(start, minOf(length, textLength - start)))
        }
        // With no usable entry, the whole flow becomes one skeleton.
        if (out.isEmpty()) out.add(Skeleton(0, textLength))
        return out
    }

    private fun fragments(
        idx: MobiIndex,
        skels: List<Skeleton>,
    ): List<Fragment> {
        val out = mutableListOf<Fragment>()
        for (e in idx.entries) {
            // The entry label holds the insert position as a decimal number.
            val key = e.label.trim().toIntOrNull() ?: continue // insert position
            val relStart = e.value(6, 0)?.toInt() ?: continue
            val length = e.value(6, 1)?.toInt() ?: continue
            // Without a skeleton number, the fragment belongs to the last
            // skeleton starting at or before its insert position.
            val skeleton = e.value(3)?.toInt() ?: skels.indexOfLast { it.start <= key }.coerceAtLeast(0)
            // Out-of-range skeleton numbers and negative spans are dropped.
            if (skeleton >= 0 && skeleton < skels.size && length >= 0 && relStart >= 0) {
                out.add(Fragment(key, skeleton, relStart, length))
            }
        }
        return out
    }

    // -- reassembly ----------------------------------------------------------

    // A fragment's text starts relStart chars after the end of its skeleton's text.
    private fun rebuild(
        text: String,
        skels: List<Skeleton>,
        frags: List<Fragment>,
    ) {
        for ((n, s) in skels.withIndex()) {
            val doc = StringBuilder(s.length + 1024)
            val skelStart = s.start
            doc.append(text, skelStart, skelStart + s.length)
            val skelEnd = skelStart + s.length
            for (f in frags) {
                if (f.skeleton != n) continue
                // Fragment text follows the skeleton's raw span. For example, with start 100,
                // length 50 and relStart 10, it begins at 160.
                val fs = (f.relStart + skelEnd).coerceIn(0, text.length)
                val fe = (fs + f.length).coerceIn(fs, text.length)
                // Inserts go in fragment order into the growing text, so each insertPos is
                // measured against the text as already rebuilt. For example, with skeleton start
                // 100, insertPos 130 lands at index 30.
                doc.insert((f.insertPos - skelStart).coerceIn(0, doc.length), text, fs, fe)
            }
            s.built = doc.toString()
            s.rebuiltLength = s.built.length
        }
    }

    /** Resolves a `kindle:pos:fid:IIII:off:OOOOOOOOOO` match to a rebuilt text offset. */
    private fun resolve(
        m: MatchResult,
        frags: List<Fragment>,
    ): Int? {
        val fid = base32(m.groupValues[1]) ?: return null
        val off = base32(m.groupValues[2]) ?: return null
        // `off` is relative to the fragment; adding its insert position makes it global.
        return if (frags.isEmpty()) off else (frags.getOrNull(fid)?.insertPos ?: return null) + off
    }

    // -- NCX targets -----------------------------------------------------------

    /**
     * NCX entries as (label, anchor id) pairs. The target is the fragment's
     * insert position plus the entry's offset; without fragments the offset
     * alone, and otherwise the entry's tag-1 position.
     */
    private fun tocAnchors(
        idx: MobiIndex,
        frags: List<Fragment>,
    ): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        for (e in idx.entries) {
            val label = idx.string(e.value(3))
            if (label.isBlank()) continue
            val fid = e.value(6, 0)?.toInt()
            val off = e.value(6, 1)?.toInt()
            // getOrNull guards fid against the fragment list size before indexing.
            val pos = if (fid != null && off != null && frags.getOrNull(fid) != null) {
                frags[fid].insertPos + off
            } else if (fid != null && off != null && frags.isEmpty()) {
                off
            } else {
                e.value(1)?.toInt()
            }
            if (pos != null) out.add(label to Anchors.id(pos))
        }
        return out
    }

    // -- per-skeleton document -----------------------------------------------

    private fun body(
        s: Skeleton,
        marks: List<Anchors.Mark>,
        flows: List<String>,
        styles: MutableMap<String, String>,
    ): String {
        val skel = s.built
        var bodyOpen = 0
        var attrs = ""
        HEAD.find(skel)?.let { head ->
            // Flow stylesheets linked from the head and inline <style> blocks
            // are collected once for the whole book.
            val headBody = head.groupValues[1]
            for (link in FLOW_LINK.findAll(headBody)) {
                val n = base32(link.groupValues[1]) ?: continue
                val css = flows.getOrNull(n) ?: continue
                // Keyed by flow number, so a stylesheet linked from several skeletons is emitted
                // once, in first-use order.
                styles.getOrPut("flow" + n) { importedCss(css, flows) }
            }
            for (style in STYLE.findAll(headBody)) {
                val css = style.value.substringAfter('>').substringBeforeLast('<')
                // Identical <style> blocks from different skeletons share a key and are kept once.
                styles.getOrPut("inline" + style.value.hashCode()) { css }
            }
        }
        BODY_OPEN.find(skel)?.let { attrs = it.groupValues[1].trim() }
        // Without a <body> tag, bodyOpen stays 0 and the whole rebuilt skeleton is used.
        BODY_OPEN.find(skel)?.let { bodyOpen = it.range.last + 1 }

        // The last </body> is used, but only if it falls after the opening tag. Otherwise the text
        // runs to the end.
        val bodyClose = BODY_CLOSE.findAll(skel).lastOrNull()?.range?.first?.takeIf { it >= bodyOpen } ?: skel.length
        // Anchors inside the original <body>… go at their body-relative spot.
        val inner = marks.map { Anchors.Mark(it.id, it.at.coerceIn(bodyOpen, bodyClose)) }
        val html = Anchors.insert(
            skel.substring(bodyOpen, bodyClose),
            inner.map { Anchors.Mark(it.id, it.at - bodyOpen) },
        )
        // The body's attributes are moved onto the wrapping div.
        return "<div" + (if (attrs.isNotEmpty()) " $attrs" else "") + ">$html</div>"
    }

    private fun importedCss(
        css: String,
        flows: List<String>,
    ): String {
        // Inline `@import` of kindle:flow stylesheets so the <style> stands alone.
        return FLOW_IMPORT.replace(css) { m -> base32(m.groupValues[1])?.let { flows.getOrNull(it) }.orEmpty() }
    }

    /** Decodes a Kindle base-32 number (digits 0-9, A-V), or null on a bad digit or overflow. */
    fun base32(s: String): Int? {
        var v = 0L
        for (c in s) {
            val d = when (c) {
                in '0'..'9' -> c - '0'
                in 'A'..'V' -> c - 'A' + 10
                in 'a'..'v' -> c - 'a' + 10
                else -> return null
            }
            v = v * 32 + d
            // Overflow is checked after every digit. For example, "VVVVVVV" is 32^7-1 =
            // 34359738367, which exceeds Int.MAX_VALUE, so the result is null.
            if (v > Int.MAX_VALUE) return null
        }
        return v.toInt()
    }

    private val POS_LINK = Regex("kindle:pos:fid:([0-9A-Va-v]{4}):off:([0-9A-Va-v]{10})")
    private val EMBED = Regex("kindle:embed:([0-9A-Va-v]{4})(?:\\?[^\"')\\s]*)?")
    private val FLOW_LINK = Regex("<link\\b[^>]*kindle:flow:([0-9A-Va-v]{4})[^>]*>", RegexOption.IGNORE_CASE)
    private val FLOW_IMPORT = Regex("@import\\s+(?:url\\()?\\s*[\"']?kindle:flow:([0-9A-Va-v]{4})[^;]*;")
    private val STYLE = Regex("<style\\b[^>]*>.*?</style>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val HEAD = Regex("<head\\b[^>]*>(.*?)</head>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val BODY_OPEN = Regex("<body\\b([^>]*)>", RegexOption.IGNORE_CASE)
    private val BODY_CLOSE = Regex("</body\\s*>", RegexOption.IGNORE_CASE)
}
