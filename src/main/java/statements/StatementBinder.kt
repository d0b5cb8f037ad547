/*
 * Binds query arguments by 1-based position, with one method per SQLite value type.
 */
package statements

import query.Statement

/** Binds values to a [Statement]'s 1-based argument positions. */
interface StatementBinder : Statement {
    fun bindNull(index: Int)
    fun bindBlob(index: Int, value: ByteArray)
    fun bindDouble(index: Int, value: Double)
    fun bindLong(index: Int, value: Long)
    fun bindString(index: Int, value: String)
}
