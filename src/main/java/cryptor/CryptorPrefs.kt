package cryptor

import android.content.Context
import android.content.SharedPreferences

/**
 * String values kept in a named SharedPreferences file (the options' cryptorPrefsName()).
 */
object CryptorPrefs {
    @JvmStatic
    fun getPreferences(context: Context, store: String): SharedPreferences =
        context.getSharedPreferences(store, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(context: Context, key: String, store: String): String? =
        getPreferences(context, store).getString(key, null)

    @JvmStatic
    fun putString(context: Context, key: String, value: String, store: String) {
        getPreferences(context, store).edit().putString(key, value).apply()
    }
}
