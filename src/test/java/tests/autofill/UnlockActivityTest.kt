/*
 * Drives the autofill unlock activity under Robolectric. Each test optionally stores a logged-in
 * state, runs the autofill service on a login form, and opens the activity with the intent carried
 * by one of the returned datasets. It then reads the Dataset the activity sets as its result. The
 * accounts are built with libsodium and SJCL, so the activity must check the PIN and decrypt in
 * the background before it answers. loggedIn has to run before pick for the PIN profile to exist;
 * the last test skips it on purpose.
 */
package tests.autofill

import android.app.Activity
import android.service.autofill.Dataset
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.Button
import app.pin.PinModule
import androidx.preference.PreferenceManager
import app.autofill.PasswordAutofillService
import app.crypto.PasswordHasher
import app.model.Credentials
import app.model.CryptoSalt
import app.passwordmanager.CryptoKeysCallback
import app.support.AppInfo
import com.elrilio.android.AutoFillActivityApp
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponent
import com.google.common.hash.Hashing
import model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libsodium.jni.NaCl
import org.libsodium.jni.SodiumJNI
import org.libsodium.jni.encoders.Encoder
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sjcl.SjclMessage
import testsupport.AppHarness
import testsupport.LoginForm
import java.nio.charset.Charset

/** The unlock activity the service's datasets open: PIN, the account list, and the dataset it hands back. */
@RunWith(RobolectricTestRunner::class)
class UnlockActivityTest {
    /**
     * The Robolectric application, which is the context every store in these tests writes to and
     * reads from.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * What the web client keeps for an account (the format crypto.Decryptor reads): the account key pair's secret
     * key in wrapped_key (SJCL under the key derived from the master password and the salt), the vault key sealed to
     * the pair's public key in user_private_key, and the secret in wrapped_obj (SJCL under the vault key).
     */
    private fun encrypted(id: String, url: String, username: String, secret: String, innerKey: String): Account {
        // crypto_box_keypair fills both arrays, which are sized by libsodium's own constants.
        val publicKey = ByteArray(SodiumJNI.crypto_box_publickeybytes())
        val secretKey = ByteArray(SodiumJNI.crypto_box_secretkeybytes())
        SodiumJNI.crypto_box_keypair(publicKey, secretKey)
        // The vault key is plain bytes built from the id, so each account gets a different key.
        // The same bytes are used again as the SJCL password for wrapped_obj.
        val vaultKey = "vault key of $id".toByteArray()
        // A sealed box is the message length plus crypto_box_sealbytes. For example, a 13-byte key
        // gives 13 + sealbytes output bytes.
        val sealed = ByteArray(vaultKey.size + SodiumJNI.crypto_box_sealbytes())
        SodiumJNI.crypto_box_seal(sealed, vaultKey, vaultKey.size, publicKey)
        // Decryption runs as a chain: innerKey opens wrapped_key to the hex secret key, that key
        // opens user_private_key to the vault key, and the vault key opens wrapped_obj to the JSON
        // whose "value" is the secret. The 1000 and 256 are the SJCL iteration count and key size.
        return Account(id, url, username = username,
            wrapped_key = SjclMessage.encrypt(Encoder.HEX.encode(secretKey), innerKey, 1000, 256).toString(),
            wrapped_obj = SjclMessage.encrypt("""{"value":"$secret"}""", String(vaultKey), 1000, 256).toString(),
            user_private_key = Encoder.HEX.encode(sealed), user_public_key = Encoder.HEX.encode(publicKey))
    }

    /** A logged-in app: salt, accounts cached and a PIN profile, stored as the app stores them. */
    private fun loggedIn() {
        // The same salt is stored through the callback and passed to hashPassword. If the two
        // differed, the inner key the app derives would not open wrapped_key.
        val salt = "00112233445566778899aabbccddeeff"
        val component = PasswordManagerComponent(app, null).apply { options = AppInfo(app) }
        CryptoKeysCallback(component)(CryptoSalt(salt))
        // Initialises libsodium before the hasher and the key generation in encrypted use it.
        NaCl.sodium()
        // The inner key is derived from the hex of the password's SHA-256 digest, not from the raw
        // text. Decryption in the activity only succeeds if it derives the key the same way.
        val digest = Hashing.sha256().hashString("master password", Charset.defaultCharset()).asBytes()
        val innerKey = PasswordHasher.hashPassword(Encoder.HEX.encode(digest), salt)
        // a3 has no wrapped fields and a different domain. The first test expects only a1 and a2
        // once the list is filtered on the form's domain.
        component.setCachedAccounts(listOf(
            encrypted("a1", "https://example.com/login", "ann@example.com", "first secret", innerKey),
            encrypted("a2", "https://mail.example.com", "ann", "mail secret", innerKey),
            Account("a3", "https://other.org", username = "cat")))
        // The PIN profile holds the master password that the activity needs to derive the inner
        // key after the PIN is accepted.
        PinModule(app, AppInfo(app)).repository.save("1357", Credentials("ann@example.com", "master password"))
    }

    /** Opens the unlock activity as the framework does when the user picks the [index]-th dataset. */
    private fun pick(index: Int): AutoFillActivityApp {
        // The `!!` fails the test at once if the service returns no FillResponse for the form.
        val response = LoginForm.fill(Robolectric.setupService(PasswordAutofillService::class.java),
            LoginForm.request(LoginForm.structure("accounts.example.com")))!!
        val intent = LoginForm.unlockIntent(response.datasets[index])
        // setup runs the activity through create, start and resume. idle then drains the looper so
        // the PIN screen is ready for typing.
        return Robolectric.buildActivity(AutoFillActivityApp::class.java, intent).setup().get().also { AppHarness.idle() }
    }

    private fun type(activity: AutoFillActivityApp, pin: String) = AppHarness.typePin(activity.viewBinding.pinScreen, pin)

    /** The values the returned dataset fills in, as the framework reads the activity's result (the PIN is checked and
     *  the account decrypted in the background). */
    private fun filled(activity: AutoFillActivityApp): List<CharSequence> {
        // The result code only becomes RESULT_OK after the background PIN check and decryption, so
        // the check is retried until it holds.
        AppHarness.until { assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode) }
        // The dataset travels under AutofillManager.EXTRA_AUTHENTICATION_RESULT, the extra the
        // framework reads from an authentication activity's result.
        val dataset = shadowOf(activity).resultIntent.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)
        // The values come back in field order, username first and then password, as the expected
        // lists show.
        return dataset!!.fieldValues.map { it.textValue }
    }

    @Test
    fun afterThePinTheListIsSearchedAndThePickedAccountFilled() {
        loggedIn()
        // Dataset 2 does not name an account. After the PIN it shows the account list, and the
        // value filled in comes from the row that is clicked.
        val activity = pick(2)
        type(activity, "1357")
        val list = activity.viewBinding.autoFill
        // The list fills in the background. a3 drops out because the first search is the form's
        // domain.
        AppHarness.until { assertEquals(listOf("a1", "a2"), list.accountsAdapter.filteredAccounts.map { it.id }) }
        assertEquals(View.GONE, activity.viewBinding.pinScreen.visibility)
        // The form's domain is the first search.
        assertEquals("example.com", list.viewBinding.searchInput.text.toString())
        // Typing into the search field narrows the filtered list to a2 only, which the single row
        // below confirms.
        list.viewBinding.searchInput.setText("mail")
        // A RecyclerView creates child rows only in a layout pass, which nothing runs on its own
        // in this test. Without the pass, childCount would be 0.
        val rows = list.viewBinding.accountList.apply { measure(1000, 1000); layout(0, 0, 1000, 1000) }
        assertEquals(1, rows.childCount)
        rows.getChildAt(0).performClick()
        assertEquals(listOf("ann", "mail secret"), filled(activity))
    }

    @Test
    fun aWrongPinIsRefusedAndTheRightOneFillsTheAccountTheItemNamed() {
        loggedIn()
        val activity = pick(0)
        // This PIN does not match the saved one. The status text changes and the screen stays
        // visible for another try.
        type(activity, "2468")
        AppHarness.until {
            assertEquals(app.getString(R.string.pin_status_wrong), activity.viewBinding.pinScreen.viewBinding.statusText.text)
        }
        assertEquals(View.VISIBLE, activity.viewBinding.pinScreen.visibility)
        type(activity, "1357")
        assertEquals(listOf("ann@example.com", "first secret"), filled(activity))
        // A correct PIN resets the stored failed-attempt counter to 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAPinProfileTheAppIsOpenedToLogIn() {
        // With no PIN profile stored, the activity shows its not-logged-in view instead of the PIN
        // screen.
        val activity = pick(0)
        assertEquals(View.VISIBLE, activity.viewBinding.notLoggedIn.visibility)
        activity.viewBinding.notLoggedIn.findViewById<Button>(R.id.open_app_button).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The extra tells MainActivity that it was opened to log in for autofill.
        assertTrue(started.getBooleanExtra("AUTO_FILL_LOGIN", false))
    }
}
