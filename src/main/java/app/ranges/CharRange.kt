package app.ranges

/**
 * A range of values of type `Char`.
 */
public class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive) {

    /**
     * Always false for an empty range, because first > last.
     */
    public operator fun contains(value: Char): Boolean = first <= value && value <= last

    /**
     * Checks if the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */
    public fun isEmpty(): Boolean = first > last

    /**
     * All empty ranges are equal whatever their bounds, e.g. 'b'..'a' equals 'z'..'y'.
     */
    public override fun equals(other: Any?): Boolean = other is CharRange && (isEmpty() && other.isEmpty() ||
                                                                              first == other.first && last == other.last)

    /**
     * Empty ranges share -1 to stay consistent with equals. 'a'..'b' gives 31*97+98 = 3105.
     */
    public override fun hashCode(): Int = if (isEmpty()) -1 else (31 * first.code + last.code)

    public override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Char. */
        public val EMPTY: CharRange = CharRange(1.toChar(), 0.toChar())
    }
}
