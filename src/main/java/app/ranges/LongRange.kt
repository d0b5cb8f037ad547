package app.ranges

/**
 * A range of values of type `Long`.
 */
public class LongRange(start: Long, endInclusive: Long) : LongProgression(start, endInclusive) {

    /**
     * Always false for an empty range, because first > last.
     */
    public operator fun contains(value: Long): Boolean = first <= value && value <= last

    /**
     * Checks if the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */
    public fun isEmpty(): Boolean = first > last

    /**
     * Empty ranges compare equal whatever their bounds, e.g. 5L..1L equals LongRange.EMPTY.
     */
    public override fun equals(other: Any?): Boolean = other is LongRange && (isEmpty() && other.isEmpty() ||
                                                                            first == other.first && last == other.last)

    /**
     * Each bound is folded to 32 bits by XORing its high and low halves. 0..1 hashes to 31*0+1 =
     * 1, and empty ranges give -1.
     */
    public override fun hashCode(): Int = if (isEmpty()) -1 else (31 * (first xor (first ushr 32)) + (last xor (last ushr 32))).toInt()

    public override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Long. */
        public val EMPTY: LongRange = LongRange(1, 0)
    }
}
