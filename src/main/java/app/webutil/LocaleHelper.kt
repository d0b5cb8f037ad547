/*
 * Chooses and applies the app language. getLanguage prefers a stored preference and otherwise
 * matches the system locale against supportedLanguages, while setLocale changes the process
 * default locale, builds a context for it and stores the choice. Both use the same preference key,
 * so later getLanguage calls return what setLocale saved.
 */
package app.webutil

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import androidx.preference.PreferenceManager

object LocaleHelper {
    @JvmField
    val supportedLanguages = ("en,de,el,es,es-MX,fr,hu,it,ja,ko,nl,pl,pt,pt-BR,ro,sk,sv-SE,th,tr,vi").split(
        ","
    )

    @JvmStatic
    fun getLanguage(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val selectedPreferences = preferences.getString("Locale.Helper.Selected.Language", null)

        // A stored value containing "default" (case-sensitive) counts as no choice and falls
        // through to matching the system locale.
        return if (selectedPreferences != null && !selectedPreferences.contains(
                "default", false
            )
        ) {
            selectedPreferences
        } else if ("default" != "default") {
            "default"
        } else {
            val defaultLocale = Locale.getDefault()
            // Tries the full tag, the lower-cased tag, the bare language and then
            // language-country; for example, pt_BR matches "pt-BR" at once, while es_AR falls
            // through to "es".
            if (supportedLanguages.contains(defaultLocale.toLanguageTag())) {
                defaultLocale.toLanguageTag()
            } else if (supportedLanguages.contains(defaultLocale.toLanguageTag().lowercase())) {
                defaultLocale.toLanguageTag().lowercase()
            } else if (supportedLanguages.contains(defaultLocale.language)) {
                defaultLocale.language
            } else if (supportedLanguages.contains(defaultLocale.language + "-" + defaultLocale.country)) {
                defaultLocale.language + "-" + defaultLocale.country
            } else {
                "en" /* if all else fails, default to English */
            }
        }
    }

    @JvmStatic
    fun setLocale(context: Context, language: String): Context {
        // "pt-BR" becomes Locale("pt", "BR"); any part after the second is ignored.
        val splitLanguage: List<String> = language.split("-")
        var locale: Locale?

        if (splitLanguage.size > 1) {
            locale = Locale(splitLanguage[0], splitLanguage[1])
        } else {
            locale = Locale(splitLanguage[0])
        }

        Locale.setDefault(locale)

        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        // Only the returned context carries the new locale, so callers must use it rather than the
        // context they passed in.
        val newContext = context.createConfigurationContext(config)

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val preferencesEditor = preferences.edit()
        preferencesEditor.putString("Locale.Helper.Selected.Language", language)
        preferencesEditor.apply()

        return newContext
    }
}
