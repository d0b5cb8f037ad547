package app.ranges

import json.ProgressionUtil

/**
 * A progression of values of type `Long`.
 */
open class LongProgression internal constructor (start: Long, endInclusive: Long): Iterable<Long> {
    val first: Long = start
    // Last element reachable from start in steps of 1.
    val last: Long = if (start < endInclusive) {
        endInclusive - ProgressionUtil.mod(ProgressionUtil.mod(endInclusive, 1L) - ProgressionUtil.mod(start, 1L), 1L)
    } else {
        // If start > endInclusive, last stays below first and the progression is empty.
        endInclusive
    }
    val step: Long = 1L

    override fun iterator(): Iterator<Long> = LongProgressionIterator(first, last, step)
}
