/*
 * Exposes a keyed string store, split into named collections, to promise-style callers.
 * handleCommands dispatches on the command name to a helper that parses its JSON arguments, calls
 * the StorageDriver and resolves the callbackId. The result is a string, or an empty string when
 * there is nothing to return. storageInit must run first, because it creates the driver that every
 * other storage command except updateAccounts uses. updateAccounts writes to a separate store with
 * a fixed name instead. Any exception, including use of the driver before storageInit, is turned
 * into a rejection.
 */
package adapter

import android.content.Context
import android.database.sqlite.SQLiteException
import json.JsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import model.Account
import model.AccountListResponse
import org.json.JSONArray
import org.json.JSONObject
import storage.StorageDriver

class StorageAdapter(private val context: Context) :
    Adapter() {

    /**
     * Assigned by storageInit and replaced on each later init. Reading it before that throws
     * UninitializedPropertyAccessException, which the catch in handleCommands turns into a
     * rejection.
     */
    private lateinit var storageDriver: StorageDriver

    /**
     * Separate store for auto-fill accounts. It is opened at construction and does not depend on
     * storageInit.
     */
    private var accountCache = StorageDriver(context, "auto-fill-storage")

    override suspend fun handleCommands(
        command: String,
        callbackId: String,
        args: String?
    ) {
        val argsJson = args.orEmpty()
        return withContext(Dispatchers.Default) {
            try {
                // Unrecognized commands match no branch, so their callback is neither resolved nor
                // rejected.
                when(command) {
                    "storageInit" -> {
                        val obj = JSONObject(argsJson)
                        val dbName = obj.getString("dbName")
                        storageDriver = StorageDriver(context, dbName)
                        resolvePromise(callbackId, "")
                    }
                    "storageGet" -> getStorageValue(callbackId, argsJson)
                    "storageSet" -> setStorageValue(callbackId, argsJson)
                    "storageDelete" -> deleteStorageKey(callbackId, argsJson)
                    "storageClear" -> clearStorage(callbackId, argsJson)
                    "storageGetAll" -> getAllStorageKeys(callbackId, argsJson)
                    "storageClose" -> {
                        // Closing does not clear storageDriver; only a new storageInit assigns a
                        // fresh driver.
                        storageDriver.close()
                        resolvePromise(callbackId, "")
                    }
                    "updateAccounts" -> cacheAutoFillAccounts(callbackId, argsJson)
                }
            } catch (e: Exception) {
                rejectPromise(
                    callbackId,
                    "$command CryptoModuleError: ${e.message}"
                )
            }
        }
    }

    /**
     * Accounts are decoded with JsonCodec, but each one is re-encoded with the default Json. Each
     * is stored as its own entry, keyed by account id, in one fixed collection.
     */
    private suspend fun cacheAutoFillAccounts(callbackId: String, argsJson: String) {
        withContext(Dispatchers.Default) {
            val accounts = JsonCodec.decodeFromString<AccountListResponse>(
                argsJson
            )

            for (account in accounts.accounts) {
                val encoded = Json.encodeToString(
                    Account.serializer(), account
                )
                accountCache.set(
                    collectionName = "auto-fill-account-cache",
                    key = account.id,
                    value = encoded
                )
            }

        }

        // Resolves only after every account is written. A failure partway through leaves the
        // earlier accounts stored and rejects the call.
        resolvePromise(callbackId, null);
    }

    private suspend fun clearStorage(
        callbackId: String,
        argsJson: String
    ) {
        val obj = JSONObject(argsJson)
        val collectionName = obj.getString("collectionName")


        storageDriver.clear(collectionName)
        resolvePromise(callbackId, "")
    }

    private suspend fun deleteStorageKey(
        callbackId: String,
        argsJson: String
    ) {
        val obj = JSONObject(argsJson)
        val collectionName = obj.getString("collectionName")
        val key = obj.getString("key")

        // A collection that was never written has no table and nothing to delete; any other
        // error from the delete rejects the call.
        try {
            // Deletes the rows whose key column equals key. Matching no rows is not an error and
            // still resolves.
            storageDriver.db.delete(
                storageDriver.tableName(collectionName),
                "key=?",
                arrayOf(key)
            )
        } catch (e: Exception) {
            println(e.message)
            if (e.message?.contains("no such table") != true) throw e
        }

        resolvePromise(callbackId, "")
    }

    private suspend fun getAllStorageKeys(
        callbackId: String,
        argsJson: String
    ) {
        val obj = JSONObject(argsJson)
        val collectionName = obj.getString("collectionName")

        // The returned keys are wrapped in a JSONArray, and its JSON text is what the caller
        // receives.
        val keys = storageDriver.getAllKeys(collectionName)
        val jsonArray = JSONArray(keys)

        resolvePromise(callbackId, jsonArray.toString())
    }

    private suspend fun getStorageValue(
        callbackId: String,
        argsJson: String
    ) {
        val obj = JSONObject(argsJson)
        val collectionName = obj.getString("collectionName")
        val key = obj.getString("key")
        var res: String?  = null

        try {
            // Fetches the key and value of every row and compares keys in Kotlin rather than
            // filtering in SQL, so a lookup reads the whole collection.
            val cursor = storageDriver.db.query(
                storageDriver.tableName(collectionName),
                arrayOf("value", "key"),
                null,
                null,
                null,
                null,
                null,
                null
            )

            // Closing the cursor on a match makes the isClosed check end the loop, so the first
            // row with that key wins. The close after the loop covers the path where no row
            // matches.
            while (!cursor.isClosed && cursor.moveToNext()) {
                val columnIndex = cursor.getColumnIndexOrThrow("key")
                val recordKey: String? = cursor.getString(columnIndex)

                if (key == recordKey) {
                    val i = cursor.getColumnIndexOrThrow("value")
                    res = cursor.getString(i)
                    cursor.close()
                }
            }

            cursor.close()
        } catch (e: SQLiteException) {
            // A collection that was never written has no table yet; treat it as empty
            val msg = e.message
            if (msg != null) {
                if (msg.contains("no such table")) {
                    res = null
                } else {
                    throw e
                }
            } else {
                throw e
            }
        }

        // A missing key and a missing table both resolve with an empty string, the same answer
        // given for a stored empty value.
        if (res != null) {
            resolvePromise(callbackId, res)
        } else {
            resolvePromise(callbackId, "")
        }
    }

    /**
     * All three fields are required. getString throws on a missing one, which rejects the call
     * before anything is written.
     */
    private suspend fun setStorageValue(
        callbackId: String,
        argsJson: String
    ) {
        val obj = JSONObject(argsJson)
        val collectionName = obj.getString("collectionName")
        val key = obj.getString("key")
        val value = obj.getString("value")


        storageDriver.set(collectionName, key, value)
        resolvePromise(callbackId, "")
    }

    override fun supportedCommands(): ArrayList<String> {
        return arrayListOf(
            "storageInit",
            "storageGet",
            "storageSet",
            "storageDelete",
            "storageClear",
            "storageGetAll",
            "storageClose",
            "updateAccounts"
        )
    }
}
