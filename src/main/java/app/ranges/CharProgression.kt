/*
 * Holds a Char progression with step 1, deriving last from the character codes through
 * ProgressionUtil, and iterates it with CharProgressionIterator.
 */
package app.ranges

import json.ProgressionUtil

/**
 * A progression of values of type `Char`.
 */
open class CharProgression internal constructor (start: Char, endInclusive: Char): Iterable<Char> {
    val first: Char = start
    val last: Char = ProgressionUtil.getProgressionLastElement(start.code, endInclusive.code, 1).toChar()
    val step: Int = 1

    override fun iterator(): Iterator<Char> = CharProgressionIterator(first, last, step)
}
