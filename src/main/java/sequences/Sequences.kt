/*
 * Adapts an iterator into a Sequence, wrapping it in ConstrainedOnceSequence before returning.
 */
package sequences

fun <T> Iterator<T>.asSequence(): Sequence<T> {
    val sequence = Sequence { this }
    return if (sequence !is ConstrainedOnceSequence) ConstrainedOnceSequence(sequence) else sequence
}
