/*
 * Computes the last element of an Int progression, using modulo helpers that never return a
 * negative result.
 */
package json

/** Arithmetic for the progressions in app.ranges. */
object ProgressionUtil {
    /** The remainder of [a] divided by [b], always between 0 and b - 1 for a positive [b]. */
    fun mod(a: Long, b: Long): Long {
        val mod = a % b
        return if (mod >= 0) mod else mod + b
    }

    private fun mod(a: Int, b: Int): Int {
        val mod = a % b
        return if (mod >= 0) mod else mod + b
    }

    /**
     * The last element of the progression from [start] towards [end] in steps of [step]: [end]
     * itself when it is reached exactly, else the last element before it (e.g. 1, 10, 4 gives 9).
     * A progression that is empty gives [end].
     */
    fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
        // Reducing end and start by step first keeps both below step, so no subtraction can
        // overflow Int. The outer mod turns a negative difference positive.
        step > 0 -> if (start >= end) end else end - mod(mod(end, step) - mod(start, step), step)
        // Mirror case: start 10, end 1 and step -4 give mod(10,4)=2 and mod(1,4)=1, so 1 + 1 = 2,
        // the last of 10, 6, 2.
        step < 0 -> if (start <= end) end else end + mod(mod(start, -step) - mod(end, -step), -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }
}
