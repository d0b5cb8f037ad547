package app.autofill.parser

import android.content.Context
import android.database.sqlite.SQLiteException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import model.Account
import storage.StorageDriver

/**
 * The accounts cached for autofill: database "auto-fill-storage", collection
 * "auto-fill-account-cache", one Account JSON value per account id. The storage adapter's
 * updateAccounts and PasswordManagerComponent.setCachedAccounts write it.
 */
class CredentialProvider(context: Context) {
    val store = StorageDriver(context, "auto-fill-storage")

    /**
     * Every cached account. A collection that was never written has no table yet and gives none.
     */
    fun loadAccounts(): List<Account> {
        val cursor = try {
            store.db.query(store.tableName(COLLECTION), arrayOf("value"), null, null, null, null, null)
        } catch (e: SQLiteException) {
            if (e.message?.contains("no such table") == true) return emptyList() else throw e
        }
        return cursor.use {
            val accounts = ArrayList<Account>()
            while (it.moveToNext()) {
                accounts.add(Json.decodeFromString(Account.serializer(), it.getString(0)))
            }
            accounts
        }
    }

    /**
     * The cached accounts as fill suggestions, read on the IO dispatcher.
     */
    suspend fun getAccounts(): List<Credential> = withContext(Dispatchers.IO) {
        loadAccounts().map { Credential(it.url, it.id, it.username.ifEmpty { it.name }) }
    }

    /**
     * One suggestion: the account's url (matched against the form's domain), its id (handed to
     * the unlock activity) and the text the suggestion shows.
     */
    data class Credential(val domain: String, val accountId: String, val title: String)

    companion object {
        const val COLLECTION = "auto-fill-account-cache"
    }
}
