/*
 * Maps each collection onto its own SQLite table in one database that is opened at construction.
 * Every method first runs CREATE TABLE IF NOT EXISTS, so a collection needs no setup. set relies
 * on the key column's primary-key constraint to overwrite old values.
 */
package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * A key/value store in the SQLite database [dbName]: one table per collection, with the text
 * columns `key` (unique) and `value`. A collection's table is made by its first write, so reading
 * a collection that was never written fails with SQLite's "no such table".
 */
class StorageDriver(context: Context, dbName: String) {
    /**
     * Opened private to the app; the handle stays open until close is called.
     */
    val db: SQLiteDatabase = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null)

    /** The collection's table name, quoted for SQL, so any collection name can be used. */
    fun tableName(collection: String): String = "\"" + collection.replace("\"", "\"\"") + "\""

    /** Stores [value] under [key] in the collection, replacing an older value. */
    fun set(collectionName: String, key: String, value: String) {
        createTable(collectionName)
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // Because key is the primary key, CONFLICT_REPLACE deletes the old row and inserts the new
        // one: setting the same key twice leaves one row holding the later value.
        db.insertWithOnConflict(tableName(collectionName), null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Removes every entry of the collection. */
    fun clear(collection: String) {
        createTable(collection)
        db.delete(tableName(collection), null, null)
    }

    /** The keys stored in the collection; none for a collection never written. */
    fun getAllKeys(collection: String): Collection<String> {
        createTable(collection)
        // use closes the cursor even if reading throws.
        return db.query(tableName(collection), arrayOf("key"), null, null, null, null, null).use {
            val keys = ArrayList<String>()
            while (it.moveToNext()) {
                keys.add(it.getString(0))
            }
            keys
        }
    }

    fun close() {
        // Once the database is closed, the driver's methods can no longer run statements on it.
        db.close()
    }

    private fun createTable(collection: String) {
        // The name goes through tableName, so for a collection named a"b the SQL table name is
        // "a""b".
        db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName(collection)} (key TEXT PRIMARY KEY NOT NULL, value TEXT)")
    }
}
