package com.dorlarex.reader.engine.model

import com.dorlarex.reader.engine.epub.ZipPaths
import java.util.TreeMap
import java.util.TreeSet

/**
 * Completes a table of contents whose entries are numbered headings such as
 * "Chapter 3".
 *
 * For each heading word the table of contents uses, the text is searched for
 * the same word followed by a number. Headings whose numbers fit into the
 * numbering of the listed entries, but that the table of contents skips, get
 * an anchor mark and a new entry next to the nearest listed entry of the same
 * word. Paragraphs are split where such a heading starts inside them.
 */
object Contents {

    /** Rows of headings, or matches in one paragraph, of this size or more are taken for a list. */
    private const val LIST = 3

    /**
     * Any failure leaves the document unchanged.
     */
    fun completed(doc: Doc): Doc = try {
        complete(doc)
    } catch (e: Exception) {
        doc
    }

    /**
     * Whether an entry starts a page: top-level entries always do, deeper ones
     * when titled like a chapter heading or a bare number.
     */
    fun opensPage(e: TocEntry): Boolean =
        if (e.depth <= 0) true else CHAPTER_NAME.containsMatchIn(e.title.trim()) || BARE_NUMBER.matches(e.title.trim())

    private fun complete(doc: Doc): Doc {
        val entries = doc.toc.map { name(it.title) }

        val words = linkedSetOf<String>()
        entries.forEach { if (it != null) words.add(it.key) }
        if (words.isEmpty()) return doc

        // Numbered headings in the text, by word.
        val numbers = scan(doc, words)
        if (numbers.isEmpty()) return doc

        val anchors = ids(doc)
        val places = doc.toc.map { t -> t.target?.let { place(it, anchors) } }

        val added = mutableListOf<Found>()
        for (word in words) {
            // The listed entries of this word, in text order.
            val listed = doc.toc.indices.filter { entries[it]?.key == word && places[it] != null }
                .map { Start(places[it]!!, entries[it]!!.number, null) }
                .sortedBy { it.place }
            val found = numbers[word] ?: continue
            added.addAll(missing(listed, found))
        }
        if (added.isEmpty()) return doc

        val toc = doc.toc.toMutableList()
        val where = places.toMutableList()
        val entryNames = entries.toMutableList()
        val marks = doc.marks.toMutableList()

        // Insert each find, in text order, next to the nearest entry of the same word.
        for (m in added.sortedBy { it.place }) {
            var after = -1
            var before = -1
            for (i in toc.indices) {
                val w = where[i] ?: continue
                if (entryNames[i]?.key != m.name.key) continue
                if (w <= m.place) {
                    // The last entry at or before the find.
                    if (after < 0 || w >= where[after]!!) after = i
                } else if (before < 0 || w < where[before]!!) before = i
            }
            // After that entry's subtree and the entries between it and the
            // find; otherwise before the first entry after the find.
            var at: Int
            val depth: Int
            val title: String
            if (after >= 0) {
                at = after + 1
                while (at < toc.size && toc[at].depth > toc[after].depth) at += 1
                // Then past entries placed between that entry and the find, which keeps finds
                // inserted earlier in text order.
                while (at < toc.size && where[at] != null && where[at]!! >= where[after]!! && where[at]!! <= m.place) at += 1
                title = entryNames[after]!!.word
                depth = toc[after].depth
            } else {
                at = before
                // Walk back over entries placed between the find and the later entry, so the new
                // one goes before them.
                while (at > 0 && where[at - 1] != null && where[at - 1]!! >= m.place && where[at - 1]!! <= where[before]!!) at -= 1
                title = entryNames[before]!!.word
                depth = toc[before].depth
            }

            // A mark anchors the new entry at the find; cut() splits the
            // paragraph there when the heading starts inside it.
            val id = "$MARK${m.place.block}.${m.place.char}"
            marks.add(Mark(id, m.place.chapter, m.place.block, m.place.char))
            // The title takes the word as written in the listed entry and the number as written in
            // the text: "Chapter 3" listed and "CHAPTER 4" found give "Chapter 4".
            toc.add(at, TocEntry("$title ${m.name.written}", Target.Internal(m.place.chapter, id), depth))
            where.add(at, m.place)
            entryNames.add(at, Name(title, m.name.number, m.name.written))
        }

        val (chapters, moved) = cut(doc.chapters, marks)
        return Doc(chapters, doc.meta, toc, doc.resources, moved)
    }

    /**
     * Splits paragraphs at marks that follow whitespace inside them, and moves
     * every mark to the block and character it has after the splits.
     */
    private fun cut(chapters: List<Chapter>, marks: List<Mark>): Pair<List<Chapter>, List<Mark>> {
        val cuts = HashMap<Int, TreeMap<Int, TreeSet<Int>>>()

        for (m in marks) {
            // A mark at char 0 has nothing before it to split off.
            if (m.char <= 0) continue
            val p = chapters.getOrNull(m.chapter)?.blocks?.getOrNull(m.block) as? Block.Paragraph ?: continue
            // Only a heading preceded by whitespace is split off.
            if (p.text == null || m.char > p.text.length || !p.text.get(m.char - 1).isWhitespace()) continue
            // Only space before it: nothing to split off.
            if (p.text.substring(0, m.char - 1).isBlank()) continue
            cuts.getOrPut(m.chapter) { TreeMap() }.getOrPut(m.block) { TreeSet() }.add(m.char)
        }
        if (cuts.isEmpty()) return chapters to marks

        val out = chapters.mapIndexed { ci, ch ->
            val at = cuts[ci] ?: return@mapIndexed ch
            val blocks = ArrayList<Block>(ch.blocks.size + at.values.sumOf { it.size })
            ch.blocks.forEachIndexed { bi, b ->
                val spl = at[bi]
                if (spl == null) {
                    blocks.add(b)
                } else {
                    // The cast holds because cuts are recorded only for paragraphs.
                    blocks.addAll(pieces(b as Block.Paragraph, spl.toList()))
                }
            }
            Chapter(ch.href, blocks)
        }

        // A mark moves down by the pieces cut off before it.
        val inserted = marks.map { m ->
            val at = cuts[m.chapter] ?: return@map m
            val below = at.headMap(m.block, false).values.sumOf { it.size }
            val inBlock = at[m.block]?.headSet(m.char, true)
            // A cut at the mark's own character counts, so the mark lands at the start of its
            // piece. With one cut in an earlier block and cuts at 10 and 25 in its own block 4, a
            // mark at char 25 moves to block 7, char 0, and one at char 30 to block 7, char 5.
            Mark(m.id, m.chapter, m.block + below + (inBlock?.size ?: 0), m.char - (inBlock?.lastOrNull() ?: 0))
        }
        return out to inserted
    }

    /** One block broken at these characters; the first paragraph keeps the id. */
    private fun pieces(p: Block.Paragraph, at: List<Int>): List<Block.Paragraph> {
        val text = p.text
        val ranges = buildList {
            var from = 0
            for (c in at) {
                // The range end is exclusive and stops at c - 1, so the whitespace just before
                // each cut is dropped. For "abc Chapter 2" cut at 4 the pieces are 0..3 and 4..13.
                add(from to (c - 1))
                from = c
            }
            add(from to text.length)
        }

        val taken = HashSet<Run>()
        return ranges.mapIndexed { i, (from, to) ->
            val runs = buildList {
                var pos = 0
                for (r in p.runs) {
                    val start = pos
                    val end = pos + r.text.length
                    pos = end
                    if (r.text.isEmpty()) {
                        // An empty run is an anchor; it goes to the first piece holding its position.
                        if (from <= start && start <= to && taken.add(r)) add(r)
                        continue
                    }
                    val s = maxOf(start, from)
                    val e = minOf(end, to)
                    if (s >= e) continue
                    // Only the first piece holding part of a run keeps its id, so the id stays
                    // unique.
                    val id = r.id?.let { taken.add(r).takeIf { x -> x }?.let { r.id } }
                    add(Run(r.text.substring(s - start, e - start), r.style, r.link, id))
                }
            }
            Block.Paragraph(
                runs,
                p.style.copy(
                    marginTop = if (i == 0) p.style.marginTop else 0f,
                    marginBottom = if (i == ranges.size - 1) p.style.marginBottom else 0f,
                    bullet = if (i == 0) p.style.bullet else null,
                ),
                if (i == 0) p.id else null,
            )
        }
    }

    /** The finds of one word that its listed entries skip. */
    private fun missing(listed: List<Start>, text: List<Found>): List<Found> {
        if (listed.isEmpty()) return emptyList()

        // The index of the last listed entry at or before p, or -1 when there is none.
        fun before(p: Place): Int {
            var lo = 0
            var hi = listed.size
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                if (listed[mid].place <= p) lo = mid + 1 else hi = mid
            }
            return lo - 1
        }

        // Unless at least half of the listed entries are seen in the text, nothing is added.
        val hit = HashSet<Int>()
        for (f in text) {
            val i = before(f.place)
            // A find confirms the listed entry at or before it, or the next one, when the numbers
            // are equal.
            for (j in i..i + 1) if (listed.getOrNull(j)?.number == f.name.number) hit.add(j)
        }
        // For example, 5 listed entries with 2 confirmed give 4 < 5, so nothing is added.
        if (hit.size * 2 < listed.size) return emptyList()

        val extra = mutableListOf<Found>()
        // Finds in running text are left for the pass below.
        val free = text.filterNot { it.stuck }
        var k = 0
        while (k < free.size) {
            val i = before(free[k].place)
            var end = k
            // Free finds are grouped by the gap between listed entries they fall in.
            while (end < free.size && before(free[end].place) == i) end += 1
            val seen = free.subList(k, end)
            val lo = listed.getOrNull(i)?.number
            val hi = listed.getOrNull(i + 1)?.number
            // Numbers after the earlier listed entry; then numbers before the
            // later one where there is no earlier one or the numbering does not rise.
            extra += rising(seen.filter { f -> lo != null && f.name.number > lo && (hi == null || hi <= lo || f.name.number < hi) })
            extra += rising(seen.filter { f -> hi != null && f.name.number < hi && (lo == null || hi <= lo) })
            k = end
        }

        // A heading found inside running text is taken only where its number
        // fits the numbering around it.
        val holes = (listed + extra.map { Start(it.place, it.name.number, it) }).sortedBy { it.place }.toMutableList()
        for (f in text) {
            if (!f.stuck) continue
            var i = -1
            while (i + 1 < holes.size && holes[i + 1].place <= f.place) i += 1
            val lo = holes.getOrNull(i)?.number
            val hi = holes.getOrNull(i + 1)?.number
            val n = f.name.number
            // With no earlier neighbour only the number just below the next one fits; with no
            // later neighbour, or where the numbering falls, only a number next to either
            // neighbour does.
            val fits = if (lo == null) hi != null && n == hi - 1
                       else if (hi == null || hi <= lo) n == lo + 1 || (hi != null && n == hi - 1)
                       else n > lo && n < hi
            if (fits) {
                // Accepted finds join the holes, so later finds in running text are checked
                // against them.
                holes.add(i + 1, Start(f.place, n, f))
                extra.add(f)
            }
        }
        return extra
    }

    /** The longest row of these finds whose numbers rise, taking the earliest at each step. */
    private fun rising(c: List<Found>): List<Found> {
        val n = c.size
        if (n < 2) return c

        val best = IntArray(n)
        for (i in n - 1 downTo 0) {
            var still = 0
            for (j in i + 1 until n) if (c[j].name.number > c[i].name.number) still = maxOf(still, best[j])
            best[i] = still + 1
        }

        val out = ArrayList<Found>()
        var up = Int.MIN_VALUE
        // best[i] is the length of the longest rising row starting at i; walking forward and
        // taking the first index with the remaining length gives the earliest such row. For
        // numbers 5, 2, 3, 4, best is 1, 3, 2, 1 and the row is 2, 3, 4.
        var len = best.max()
        for (i in 0 until n) {
            if (best[i] == len && c[i].name.number > up) {
                out.add(c[i])
                up = c[i].name.number
                len -= 1
            }
        }
        return out
    }

    /** Numbered headings for the given words in the text, by word key. */
    private fun scan(doc: Doc, words: Set<String>): Map<String, List<Found>> {
        val alt = words.joinToString("|") { Regex.escape(it) }
        val re = Regex("(?<![\\p{L}\\p{N}])((?iu:$alt))[\\s\\u00A0]+$NUMBER(?![\\p{L}\\p{N}])")
        // names() checks cheaply at word starts before the regex runs.
        val asked = words.toTypedArray()
        // Word keys are lowercase, so the initials are compared with lowercased characters.
        val initials = words.map { it[0] }.distinct().joinToString("")

        val out = HashMap<String, ArrayList<Found>>()

        fun keep(f: Found) { out.getOrPut(f.name.key) { ArrayList() }.add(f) }

        for ((ci, ch) in doc.chapters.withIndex()) {
            // Each chapter starts a new row of headings.
            var list = arrayListOf<Found?>()
            var last: Int? = null

            fun flush() {
                // A row of LIST or more headings is a list, not chapter starts.
                if (list.size < LIST) list.forEach { if (it != null) keep(it) }
                list = arrayListOf()
                last = null
            }

            ch.blocks.forEachIndexed { bi, b ->
                if (b !is Block.Paragraph) { flush(); return@forEachIndexed }
                // Hidden paragraphs and ones without letters are passed over without ending the
                // row.
                if (b.style.hidden) return@forEachIndexed
                if (b.text.none { it.isLetter() }) return@forEachIndexed

                // Run the regex only where one of the words starts a word.
                val ms = if (names(b.text, asked, initials)) re.findAll(b.text).toList() else emptyList()
                // A paragraph holding only the marker, perhaps followed by
                // "." or ":", is a heading.
                var m = ms.singleOrNull()
                if (m != null) {
                    val before = b.text.substring(0, m.range.first)
                    if (!before.isBlank()) m = null
                    else {
                        val after = b.text.substring(m.range.last + 1)
                        val stop = after.trim()
                        if (stop.isNotEmpty() && stop != "." && stop != ":") m = null
                    }
                }

                if (m != null) {
                    val number = value(m.groupValues[2])
                    // A number not above the previous one starts a new row, so 1, 2, 1 keeps the
                    // first two apart from the last.
                    if (number != null && last != null && number <= last!!) flush()
                    list.add(found(b, b.text, m, ci, bi, false))
                    last = number
                } else {
                    flush()
                    // A few digit-numbered markers that start a sentence may be
                    // headings run into the text.
                    if (ms.size < LIST) for (x in ms) {
                        if (!x.groupValues[2][0].isDigit()) continue
                        val before = b.text.substring(0, x.range.first)
                        val after = b.text.substring(x.range.last + 1)
                        if (!(before.isBlank() || before.trimEnd().last() in SENTENCE_END)) continue
                        // Text after the marker must open a sentence; a marker with nothing after
                        // it needs text before it.
                        if (!(if (after.isBlank()) !before.isBlank() else startsText(after))) continue
                        keep(found(b, b.text, x, ci, bi, true) ?: continue)
                    }
                }
            }
            flush()
        }
        return out
    }

    /** Whether one of the words, ignoring case, starts a word somewhere in the text. */
    private fun names(text: String, words: Array<String>, initials: String): Boolean {
        var inword = false
        for (i in text.indices) {
            val c = text[i]
            val ongoing = c.isLetterOrDigit()
            if (ongoing && !inword && initials.indexOf(c.lowercaseChar()) >= 0) {
                for (w in words) if (text.regionMatches(i, w, 0, w.length, true)) return true
            }
            inword = ongoing
        }
        return false
    }

    private fun found(p: Block.Paragraph, text: String, m: MatchResult, ci: Int, bi: Int, stuck: Boolean): Found? {
        // A lowercase start is running text, not a heading.
        if (text[m.range.first].isLowerCase()) return null
        val n = value(m.groupValues[2]) ?: return null
        // A marker inside a link is skipped.
        var pos = 0
        for (r in p.runs) {
            // Finds the run holding the match start; a start past the last run is not rejected.
            if (m.range.first >= pos + r.text.length) { pos += r.text.length; continue }
            if (r.link != null) return null
            break
        }
        return Found(Name(m.groupValues[1], n, m.groupValues[2]), Place(ci, bi, m.range.first), stuck)
    }

    private fun startsText(after: String): Boolean {
        // Past spaces, stops and dashes the text must start with a capital
        // or an opening quote or bracket.
        val lead = ".:-–—"
        for (c in after) {
            if (c.isWhitespace() || c == '\u00A0') continue
            if (c in lead) continue
            if (c.isLetter()) return !c.isLowerCase()
            return c in OPENING
        }
        return false
    }

    private fun name(title: String): Name? {
        val m = TITLE.find(title) ?: return null
        // A title whose number does not parse, such as "Part IIII", has no name.
        return Name(m.groupValues[1], value(m.groupValues[2]) ?: return null, m.groupValues[2])
    }

    /** An arabic number or a roman one in capitals. */
    private const val NUMBER = "(\\d{1,4}|[IVXLCDM]{1,12})"

    private val CHAPTER_NAME = Regex("^(?iu:chapter|part|book|volume)[\\s\\u00A0]+(?:\\d{1,4}|(?i:[ivxlcdm]{1,12})(?![\\p{L}])|(?iu:one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|first|second|third|fourth|fifth|sixth|seventh|eighth|ninth|tenth|last|the)(?![\\p{L}]))")

    private val BARE_NUMBER = Regex("(?:\\d{1,3}|[IVXLCDM]{1,8})\\.?")

    // A title that starts with a word followed by a number.
    private val TITLE = Regex("""^[\s\u00A0]*(\p{L}[\p{L}\p{M}]*)[\s\u00A0]+$NUMBER(?![\p{L}\p{N}])""")
    private val ROMAN = Regex("M{0,3}(?:CM|CD|D?C{0,3})(?:XC|XL|L?X{0,3})(?:IX|IV|V?I{0,3})")

    /** Characters that may open the text after a marker, and that may end the sentence before one. */
    private const val OPENING = "\"“‘'([«¿¡"
    private const val SENTENCE_END = ".!?…\"”’')]»"

    private fun value(s: String): Int? =
        if (s[0].isDigit()) s.toIntOrNull()
        else if (!ROMAN.matches(s)) null
        else {
            var n = 0
            var i = 0
            while (i < s.length) {
                val v = roman(s[i])
                // A smaller value before a larger one is subtracted: "XIV" gives 10 - 1 + 5 = 14.
                n += if (i + 1 < s.length && roman(s[i + 1]) > v) -v else v
                i += 1
            }
            n
        }

    /** Everything a link could point at, keyed by chapter and id. */
    private fun ids(doc: Doc): Map<String, Place> {
        val out = HashMap<String, Place>()
        for ((ci, ch) in doc.chapters.withIndex()) {
            for ((bi, b) in ch.blocks.withIndex()) {
                b.id?.let { out["$ci#$it"] = Place(ci, bi, 0) }
                if (b is Block.Paragraph) {
                    var pos = 0
                    for (r in b.runs) {
                        r.id?.let { out["$ci#$it"] = Place(ci, bi, pos) }
                        pos += r.text.length
                    }
                }
            }
        }
        // Marks are written last and override block and run ids with the same key.
        for (m in doc.marks) out["${m.chapter}#${m.id}"] = Place(m.chapter, m.block, m.char)
        return out
    }

    private fun place(t: Target.Internal, ids: Map<String, Place>): Place {
        // With no fragment, or one that is not found, the target is the chapter's start.
        val f = t.fragment ?: return Place(t.chapter, 0, 0)
        ids["${t.chapter}#$f"]?.let { return it }
        // The fragment may be percent-encoded.
        ids["${t.chapter}#${ZipPaths.percentDecode(f)}"]?.let { return it }
        return Place(t.chapter, 0, 0)
    }

    /**
     * Only called on characters already matched by ROMAN, so the else covers M.
     */
    private fun roman(c: Char) = when (c) { 'I' -> 1; 'V' -> 5; 'X' -> 10; 'L' -> 50; 'C' -> 100; 'D' -> 500; else -> 1000 }

    private class Name(val word: String, val number: Int, val written: String) {
        val key = word.lowercase()
    }

    private class Place(val chapter: Int, val block: Int, val char: Int) : Comparable<Place> {
        override fun compareTo(other: Place): Int {
            if (chapter != other.chapter) return chapter.compareTo(other.chapter)
            if (block != other.block) return block.compareTo(other.block)
            return char.compareTo(other.char)
        }
    }

    private class Start(val place: Place, val number: Int, val found: Found?)

    private class Found(val name: Name, val place: Place, val stuck: Boolean)

    /** Prefix of the ids of the marks added here. */
    private const val MARK = "\u0000"
}
