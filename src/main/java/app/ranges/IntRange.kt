package app.ranges

/**
 * A range of values of type `Int`.
 */
public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    /**
     * Checks if the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */
    public override fun isEmpty(): Boolean = first > last

    /**
     * Empty ranges compare equal whatever their bounds, e.g. 5..1 equals 1..0.
     */
    public override fun equals(other: Any?): Boolean = other is IntRange && (isEmpty() && other.isEmpty() ||
                                                                          first == other.first && last == other.last)

    /**
     * Empty ranges share -1 to match equals. 1..2 hashes to 31*1+2 = 33.
     */
    public override fun hashCode(): Int = if (isEmpty()) -1 else (31 * first + last)

    public override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
