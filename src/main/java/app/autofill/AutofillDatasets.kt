/*
 * Builds a framework autofill Dataset for one account. A RemoteViews row shows the username and an
 * autofill label, and each target field gets either the decrypted password or the username. views
 * and hints are parallel arrays matched by index, so hints must be at least as long as views, and
 * every views entry must be an AutofillId. The password is decrypted with a key read from
 * CryptorPrefs.
 */
package app.autofill

import android.content.Context
import android.os.Parcelable
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import crypto.Decryptor
import app.core.AutofillOptions
import app.model.CryptoSalt
import app.model.Credentials
import cryptor.CryptorPrefs
import org.json.JSONObject
import model.Account
import com.elrilio.android.R

object AutofillDatasets {

    fun createDataset(
        context: Context,
        packageName: String,
        views: Array<Parcelable>,
        hints: Array<String>,
        credentials: Credentials,
        account: Account,
        preferenceOptions: AutofillOptions
    ): Dataset {

        preferenceOptions.cryptorPrefsName()

        // The stored value is wrapped as a CryptoSalt, and salt stays null when the preference is
        // absent.
        val salt = CryptorPrefs.getString(context, "6840d904-8f10-11ec-b109-00155d7fefa2", "cryptor_prefs")?.let { CryptoSalt(it) }
        val presentation = RemoteViews(packageName, R.layout.list_item_autofill).apply {
            setTextViewText(R.id.vw_list_item_autofill_entry_title, account.username)
            setTextViewText(
                R.id.vw_list_item_autofill_entry_subline,
                context.resources.getString(R.string.autofill)
            )

            setImageViewResource(R.id.vw_list_item_autofill_entry_ic_x, R.drawable.vw_ic_x)
        }

        return with(Dataset.Builder(presentation)) {
            for (view in 0 until views.size) {

                // The match is a case-sensitive substring test, so a hint such as
                // "current-password" gets the password and all other hints get the username.
                if (hints[view].contains("password")) {
                    // A new Decryptor is made and keyed for each password field.
                    val decryptor = Decryptor()
                    decryptor.key = salt
                    val plainContent = decryptor
                        .decrypt(account, credentials)

                    // The decrypted text must be a JSON object, and optString returns an empty
                    // string when "value" is missing.
                    val headerJson = JSONObject(plainContent)
                    val pass = headerJson.optString("value")

                    val result = AutofillValue.forText(pass)
                    setValue(views[view] as AutofillId, result)
                }

                else {
                    // For non-password fields
                    val result = AutofillValue.forText(account.username)
                    setValue(views[view] as AutofillId, result)
                }
            }
            // Dataset.Builder.build throws IllegalStateException if no value was set, which
            // happens when views is empty.
            build()
        }
    }

}
