package sequences

/**
 * Yields the elements of the underlying sequence after skipping its first count. For example,
 * count 2 over a, b, c, d yields c, d.
 */
public class TakeSequence<T> : Sequence<T>, SliceableSequence<T> {
    /** The number of leading elements to skip from the [sequence]. */
    val count: Int

    /** The [Sequence] whose leading elements are skipped. */
    val sequence: Sequence<T>

    constructor(sequence: Sequence<T>, count: Int) {
        // A negative count would leave nothing to skip, so it is rejected up front with
        // IllegalArgumentException.
        require(count >= 0) { "count must be non-negative, but was $count." }

        this.count = count
        this.sequence = sequence
    }

    /**
     * Merges skips into one wrapper. For example, drop(2) on a sequence already skipping 3 skips 5
     * of the underlying one.
     */
    override fun drop(count: Int): Sequence<T> {
        val total = this.count + count
        // An overflowing sum wraps this sequence instead of the underlying one
        return if (total < 0) TakeSequence(this, count) else TakeSequence(sequence, total)
    }

    override fun iterator(): Iterator<T> = TakeIterator()

    private inner class TakeIterator : Iterator<T> {
        /** The [Iterator] of the underlying [sequence]. */
        val iterator = sequence.iterator()

        /** The number of elements that still have to be skipped. */
        var remaining = count

        /** Skips the elements that still have to be skipped. */
        fun skip() {
            // Skipping happens on the first hasNext or next, then costs nothing. An underlying
            // sequence shorter than count just ends empty.
            while (remaining > 0 && iterator.hasNext()) {
                iterator.next()
                --remaining
            }
        }

        override fun hasNext(): Boolean {
            skip()
            return iterator.hasNext()
        }

        override fun next(): T {
            skip()
            return iterator.next()
        }
    }
}
