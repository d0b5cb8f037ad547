package sequences

/**
 * Lazy mapping: nothing is transformed until elements are pulled, and each iteration runs the
 * transformer again.
 */
public class TransformingSequence<T, R> : Sequence<R> {
    /** The [Sequence] whose elements should be transformed. */
    private val sequence: Sequence<T>

    /** The transformation to apply to the elements of the original [Sequence]. */
    private val transformer: (T) -> R

    /**
     * Constructs a [Sequence] that transforms the elements of another one.
     *
     * @param sequence The original [Sequence].
     * @param transformer The transformation to apply to the elements of the [Sequence].
     */
    constructor(sequence: Sequence<T>, transformer: (T) -> R) {
        this.sequence = sequence
        this.transformer = transformer
    }

    /**
     * Each iterator opens its own iterator on the original sequence.
     */
    override fun iterator(): Iterator<R> = TransformIterator()

    /**
     * [Iterator] for returning elements of the backing [sequence] after applying the [transformer] function.
     */
    private inner class TransformIterator : Iterator<R> {
        /** Reference to the original [Iterator]. */
        private val iterator = sequence.iterator()

        // The transformer runs once per next call and its result is not cached; hasNext never
        // invokes it.
        override fun next(): R =
            transformer.invoke(iterator.next())

        override fun hasNext(): Boolean =
            iterator.hasNext()
    }
}
