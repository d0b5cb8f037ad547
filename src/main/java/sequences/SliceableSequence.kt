/*
 * A sequence whose drop returns the sliced sequence directly.
 */
package sequences

/** A sequence that can skip its first elements without wrapping itself again. */
interface SliceableSequence<T> : Sequence<T> {
    fun drop(count: Int): Sequence<T>
}
