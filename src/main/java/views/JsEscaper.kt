/*
 * Escapes text one character at a time for a double-quoted JavaScript string; the caller adds the
 * quotes.
 */
package views

/** Escapes text for use inside a double-quoted JavaScript string literal. */
object JsEscaper {
    /**
     * Returns [text] with backslashes, double quotes, line terminators and other control characters
     * escaped; the surrounding quotes are not added.
     */
    @JvmStatic
    fun escape(text: String): String {
        // Sixteen extra characters of room for escapes before the builder has to grow.
        val out = StringBuilder(text.length + 16)
        for (c in text) {
            when (c) {
                '\\' -> out.append("\\\\")
                '"' -> out.append("\\\"")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                // Line terminators inside a JavaScript string literal.
                '\u2028', '\u2029' -> out.append(String.format("\\u%04x", c.code))
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        return out.toString()
    }
}
