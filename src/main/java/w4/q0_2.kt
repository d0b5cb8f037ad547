package w4

/** A byte string (the shrunk name ErrorReporter.escapeBytes reads): its size and the byte at an index. */
interface q0_2 {
    fun u(): Int
    fun k(i: Int): Byte
}
