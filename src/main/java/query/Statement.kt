package query

/** A compiled statement that query arguments are bound to (see statements.StatementBinder). */
interface Statement
