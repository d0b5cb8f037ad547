package app.ranges

import json.ProgressionUtil

/**
 * A progression of values of type `Int`, from [first] to [last] in steps of [step].
 */
open class IntProgression internal constructor(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    val first: Int = start
    val last: Int = ProgressionUtil.getProgressionLastElement(start, endInclusive, step)

    /**
     * Empty when first lies past last in the direction of step.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)
}
