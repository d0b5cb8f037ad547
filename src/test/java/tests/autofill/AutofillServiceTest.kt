/*
 * Tests the autofill service from the framework's side. Accounts are put into the password manager
 * component's cache, and fill requests are built from a login form structure for a host. The
 * returned datasets are compared either as descriptions or as the accountId of the intent each one
 * would launch. The save test builds the framework's hidden SaveCallback by reflection, fires the
 * intent it receives, and follows MainActivity through the page's login check to the captured
 * account. The last test starts MainActivity directly with the save extras.
 */
package tests.autofill

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.service.autofill.Dataset
import android.service.autofill.FillContext
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.util.Size
import android.view.autofill.AutofillId
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.inline.InlinePresentationSpec
import androidkeystore.AndroidKeyStoreProvider
import app.autofill.PasswordAutofillService
import com.elrilio.android.MainActivity
import com.elrilio.android.sdk.PasswordManagerComponent
import model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import testsupport.AppHarness
import testsupport.LoginForm
import testsupport.Page

/** The autofill service as the framework runs it: fill requests for a browser's login form, and a save request. */
@RunWith(RobolectricTestRunner::class)
class AutofillServiceTest {
    /**
     * The Robolectric application, shared by the caches, prefs and intents below.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call gives a newly created service whose onCreate has run.
     */
    private fun service() = Robolectric.setupService(PasswordAutofillService::class.java)

    /** Accounts cached the way the password manager component caches what the web client loaded. */
    private fun cache(vararg accounts: Account) = PasswordManagerComponent(app, null).setCachedAccounts(accounts.toList())

    private fun inlineDatasets(datasets: List<Dataset>) = datasets.map {
        // Dataset has no public getter for this, so the private field is read; true means the
        // dataset carries an inline presentation.
        Dataset::class.java.getDeclaredField("mInlinePresentation").apply { isAccessible = true }.get(it) != null
    }

    @Test
    fun fillOffersTheCachedAccountsOfTheFormsDomainOnly() {
        // a3's host only ends with the same letters, so it is not offered.
        cache(Account("a1", "https://example.com/login", username = "ann"),
            Account("a2", "https://mail.example.com", name = "Mail"),
            Account("a3", "https://myexample.com", username = "cat"))
        val service = service()
        val offers = LoginForm.fill(service, LoginForm.request(LoginForm.structure("accounts.example.com")))!!
            .datasets.map { LoginForm.describe(app, it) }
        // One item per account of the domain, then the one that opens the whole list.
        assertEquals(listOf("account a1: ann / Select a saved account", "account a2: Mail / Select a saved account"),
            offers.dropLast(1))
        // The final dataset has no account and opens the full list.
        assertTrue(offers.last().startsWith("account null: "))
        val elsewhere = LoginForm.fill(service, LoginForm.request(LoginForm.structure("news.example.net")))!!
        // A host with no cached account gets only that list item.
        assertEquals(listOf(null), elsewhere.datasets.map { LoginForm.unlockIntent(it).getStringExtra("accountId") })
        // A password step alone, its input naming an id that says nothing before its type.
        val passwordStep = LoginForm.structure("example.com", inputs = listOf(listOf("id" to "field2", "type" to "password")))
        // Both of the host's accounts are offered, then the list item.
        assertEquals(listOf("a1", "a2", null), LoginForm.fill(service, LoginForm.request(passwordStep))!!
            .datasets.map { LoginForm.unlockIntent(it).getStringExtra("accountId") })
    }

    @Test
    fun inlineOnlyWhenAskedForAndThePopupIsOff_saveInfoWhileAutoCaptureIsOn() {
        cache(Account("a1", "https://example.com", username = "ann"))
        // The minimum and maximum sizes for inline suggestions.
        val spec = InlinePresentationSpec.Builder(Size(100, 40), Size(400, 40)).build()
        val inline = InlineSuggestionsRequest.Builder(listOf(spec)).build()
        val form = LoginForm.structure("example.com")
        val service = service()
        val asked = LoginForm.fill(service, LoginForm.request(form, inline))!!
        assertEquals(listOf(true, true), inlineDatasets(asked.datasets))
        val notAsked = LoginForm.fill(service, LoginForm.request(form))!!
        assertEquals(listOf(false, false), inlineDatasets(notAsked.datasets))
        // Save info comes back while the autofill prefs are unset.
        assertNotNull(notAsked.saveInfo)

        // Turns the legacy popup on and auto-capture off; commit stores both before the next
        // service is made.
        app.getSharedPreferences("passwordManagerAutofillSettings", Context.MODE_PRIVATE).edit()
            .putBoolean("PREFERENCES_LEGACY_POPUP", true).putBoolean("PREFERENCES_AUTO_CAPTURING", false).commit()
        val popup = LoginForm.fill(service(), LoginForm.request(form, inline))!!
        assertEquals(listOf(false, false), inlineDatasets(popup.datasets))
        // With auto-capture off, there is no save info.
        assertNull(popup.saveInfo)
    }

    @Test
    fun saveStartsTheCaptureFlowThatHandsTheAccountToThePageOnce() {
        var sender: IntentSender? = null
        // SaveCallback's constructor is hidden, so it is made by reflection around a stub that
        // keeps the intent sender on success and fails the test on failure.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }.newInstance(object : ISaveCallback.Stub() {
                override fun onSuccess(intentSender: IntentSender?) { sender = intentSender }
                override fun onFailure(message: CharSequence?) = throw AssertionError("$message")
            })
        val form = LoginForm.structure("accounts.example.com", "ann@example.com", "s3cret!")
        // One fill context holds the filled form; the two remaining arguments are null.
        service().onSaveRequest(SaveRequest(arrayListOf(FillContext(1, form, AutofillId(1))), null, null), callback)
        // The user accepts the save: the framework starts the service's intent.
        (sender as RoboIntentSender).pendingIntent.send()
        // The sent pending intent started an activity, which the application's shadow records.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        // Installs the AndroidKeyStore provider for the activity built next.
        AndroidKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = AppHarness.webView(activity)
        // Plays the end of the page load, which starts the script exchange with the page.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://appassets.androidplatform.net/assets/webapp/index.html")
        AppHarness.idle()
        // The login check runs twice, each time answered with true, before the redirect.
        repeat(2) {
            // The page answers "window.isLoggedIn(false)": the web session holds.
            assertEquals("window.isLoggedIn(false)", AppHarness.lastScript(activity))
            AppHarness.pageAnswers(activity, "true")
        }
        // After both answers, the page is sent to the account-details route.
        assertEquals("window.location.hash = '/redirect-mobile?redirectTo=' + \"\\/account-details\"",
            AppHarness.lastScript(activity))
        // The captured url is the form's host without its first label.
        Page.ask(activity, "getCapturedAccount", "7")
        assertEquals("resolve" to """{"username":"ann@example.com","password":"s3cret!","url":"example.com"}""",
            Page.answer(activity, "7"))
        // A second request gets an empty answer, so the captured account is handed over only once.
        Page.ask(activity, "getCapturedAccount", "8")
        assertEquals("resolve" to "", Page.answer(activity, "8"))
    }

    @Test
    fun captureFlowClosesWhenThePageFinishesItOrOnBack() {
        // The same extras the save flow carries, given to MainActivity directly.
        val save = Intent(app, MainActivity::class.java).putExtra("username", "ann@example.com")
            .putExtra("password", "s3cret!").putExtra("accountUrl", "example.com")
        val finished = AppHarness.startMain(save).get()
        Page.ask(finished, "captureAccountFinished", "1")
        assertEquals("resolve" to "", Page.answer(finished, "1"))
        // Finishing the capture closes the activity.
        assertTrue(finished.isFinishing)

        // The user logs in on the page, which offers a PIN, and goes back instead.
        val left = AppHarness.startMain(save).get()
        // Sent as a one-way message, with no promise id.
        Page.send(left, "shareLoginCredentials", """{"username":"ann@example.com","password":"master"}""")
        left.onBackPressed()
        // Going back sends the page to the accounts route and finishes the activity.
        assertEquals("window.location.hash = '/redirect-mobile?redirectTo=' + \"\\/accounts\"", AppHarness.lastScript(left))
        assertTrue(left.isFinishing)
    }
}
