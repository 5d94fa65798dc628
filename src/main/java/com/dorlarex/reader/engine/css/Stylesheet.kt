package com.dorlarex.reader.engine.css

/**
 * An ordered set of rules, and the cascade over them.
 *
 * The winner rules are the CSS ones: an `!important` declaration beats a
 * normal one, then the higher-specificity selector wins, then the later
 * declaration in the source order.
 */
class Stylesheet(val rules: List<Rule>) {

    /**
     * The winning declaration values for [element], by property.
     *
     * @param element the element to match against
     * @param ancestors the enclosing elements, nearest first
     * @param inline the value of the element's `style` attribute, if any
     */
    fun resolve(
        element: ElementRef,
        ancestors: List<ElementRef>,
        inline: String? = null,
    ): Map<String, String> {
        val chain = buildList {
            add(element)
            addAll(ancestors)
        }
        val winners = HashMap<String, Winner>()
        for (rule in rules) {
            // The rule counts at its most specific matching selector; -1 means none matched, and
            // the rule is then skipped.
            var best = -1
            for (selector in rule.selectors) {
                if (selector.specificity > best && selector.matches(chain)) {
                    best = selector.specificity
                }
            }
            if (best < 0) continue
            for (declaration in rule.declarations) {
                offer(winners, declaration, best, rule.order)
            }
        }
        if (!inline.isNullOrBlank()) {
            // An inline style is more specific than any selector,
            // so only an important declaration elsewhere can beat it.
            for (declaration in Css.declarations(inline)) {
                // Order Int.MAX_VALUE puts inline after every rule, and equal order still
                // replaces, so the last inline declaration of a property wins.
                offer(winners, declaration, INLINE_SPECIFICITY, Int.MAX_VALUE)
            }
        }
        return LinkedHashMap<String, String>(winners.size).also { out ->
            for ((property, winner) in winners) out[property] = winner.value
        }
    }

    /** Keeps [declaration] if it beats the current winner for its property. */
    private fun offer(
        winners: HashMap<String, Winner>,
        declaration: Declaration,
        specificity: Int,
        order: Int,
    ) {
        val current = winners[declaration.property]
        if (current == null || current.losesTo(declaration.important, specificity, order)) {
            winners[declaration.property] = Winner(
                declaration.value,
                declaration.important,
                specificity,
                order,
            )
        }
    }

    private class Winner(
        val value: String,
        val important: Boolean,
        val specificity: Int,
        val order: Int,
    ) {
        /** Whether this one is defeated by [important]/[specificity]/[order]. */
        fun losesTo(important: Boolean, specificity: Int, order: Int): Boolean = when {
            // Importance is compared first, so an important declaration wins whatever its
            // specificity or order; equal order counts as later, so a property repeated in one
            // rule keeps its last value.
            this.important != important -> important
            this.specificity != specificity -> specificity > this.specificity
            else -> order >= this.order
        }
    }

    /**
     * Everything here with [other], which comes later and so wins ties.
     */
    operator fun plus(other: Stylesheet): Stylesheet {
        // An empty side adds nothing, so the other sheet is returned as it is.
        if (other.rules.isEmpty()) return this
        if (rules.isEmpty()) return other
        // The other sheet's orders move past this one's: with 3 rules here, the other's order 0
        // becomes 3.
        val shift = rules.size
        val shifted = other.rules.map { rule ->
            Rule(rule.selectors, rule.declarations, rule.order + shift)
        }
        return Stylesheet(rules + shifted)
    }

    companion object {
        val EMPTY = Stylesheet(emptyList())

        /** Above any selector: inline styles sort after stylesheets. */
        const val INLINE_SPECIFICITY = 1_000_000
    }
}
