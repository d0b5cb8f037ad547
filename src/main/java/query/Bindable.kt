/*
 * The contract for a query: its SQL text, plus a step that binds its arguments into a statement.
 */
package query

/** A query: its SQL text ([getStringValue]) and the arguments it binds into a [Statement]. */
interface Bindable {
    fun bindArguments(statement: Statement)
    fun getStringValue(): String
}
