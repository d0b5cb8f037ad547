package sequences

/** [Iterable] encapsulating a corresponding [Sequence]. */
public class SequenceIterable<out T> : Iterable<T> {
    /** Instance of the wrapped [Sequence]. */
    private val sequence: Sequence<T>

    /**
     * Constructs an [Iterable] from a given [Sequence].
     *
     * @param sequence The [Sequence] from which an [Iterable] should be created.
     */
    constructor(sequence: Sequence<T>) {
        this.sequence = sequence
    }

    /**
     * Each call asks the wrapped sequence for an iterator, so a sequence that can be iterated only
     * once makes this Iterable single-use too.
     */
    override fun iterator(): Iterator<T> =
        sequence.iterator()
}
