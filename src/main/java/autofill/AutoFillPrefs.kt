/*
 * Keeps a three-state mock (unset, true or false) as a single boolean in the default shared
 * preferences.
 */
package autofill

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The debug overlay's root mock: the DEBUG_isDeviceRooted value in the default preferences, which
 * PasswordManagerComponentWithPin.isDeviceRooted answers with when it is set.
 */
object AutoFillPrefs {
    private const val KEY = "DEBUG_isDeviceRooted"

    /** The stored mock, or null when none is set. */
    @JvmStatic
    fun get(context: Context): Boolean? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Only the contains check tells unset from false, since getBoolean alone returns its
        // default for a missing key.
        return if (prefs.contains(KEY)) prefs.getBoolean(KEY, false) else null
    }

    /** Stores the mock; null removes it. */
    @JvmStatic
    fun set(context: Context, value: Boolean?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        if (value == null) editor.remove(KEY) else editor.putBoolean(KEY, value)
        // apply writes to disk in the background; a get right after it already sees the new value.
        editor.apply()
    }
}
