package com.dorlarex.reader.engine.fixed

/**
 * Alphabetical order that reads the way you expect: "1, 2, 9, 10" instead of
 * "1, 10, 2, 9". Comic archives are whatever order the zipper left in them,
 * and that is often "Page_10.jpg" before "Page_9.jpg" — sorting as plain text
 * shuffles the book.
 *
 * A digit run compares by its actual value, so "02" and "2" compare equal as
 * numbers. Everything else compares case-insensitively, and equal names fall
 * back to plain string order so the sort is total.
 */
internal object NaturalOrder : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            if (a[i].isDigit() && b[j].isDigit()) {
                var endA = i
                while (endA < a.length && a[endA].isDigit()) endA++
                var endB = j
                while (endB < b.length && b[endB].isDigit()) endB++

                // Numbers of different length: the shorter run is the smaller
                // number, which also spares comparing digit by digit.
                val digitsA = a.substring(i, endA).trimStart('0')
                val digitsB = b.substring(j, endB).trimStart('0')
                // Equal lengths compare as text, which matches numeric order and never overflows,
                // however long the run.
                val byValue = if (digitsA.length != digitsB.length) digitsA.length - digitsB.length
                else digitsA.compareTo(digitsB)
                if (byValue != 0) return byValue

                // Equal-valued runs may differ in length, as "02" and "2", so i and j can drift
                // apart.
                i = endA
                j = endB
            } else {
                val byChar = a[i].lowercaseChar().compareTo(b[j].lowercaseChar())
                if (byChar != 0) return byChar
                i++
                j++
            }
        }
        // One name is a prefix of the other: the shorter comes first. Then plain
        // string order, so no two different names ever tie.
        val byEnd = (a.length - i) - (b.length - j)
        if (byEnd != 0) return byEnd
        // Only names equal under the rules above get here: "a02" sorts before "a2".
        return a.compareTo(b)
    }

    /**
     * ASCII digits only; other Unicode digits compare as plain characters.
     */
    private fun Char.isDigit() = this in '0'..'9'
}
