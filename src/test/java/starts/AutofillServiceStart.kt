/*
 * Runs the autofill service once against two cached accounts and a browser login form. It then
 * prints how many datasets came back, a description of each, and whether saving was offered.
 * Nothing is asserted.
 */
package starts

import app.autofill.PasswordAutofillService
import testsupport.LoginForm
import com.elrilio.android.sdk.PasswordManagerComponent
import model.Account
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the autofill service under Robolectric (Android's stand-in here), hands it a fill request for a browser's
 * login form on accounts.example.com (the autofill framework's part) and prints the datasets it returns.
 * Run: mvn -B -q test -Dtest=AutofillServiceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AutofillServiceStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Two accounts in the autofill cache, as the password manager caches what the web client loaded.
        PasswordManagerComponent(app, null).setCachedAccounts(listOf(
            Account("1", "https://example.com", username = "ann@example.com"),
            Account("2", "https://other.org", username = "bob")))
        // setupService creates the service and runs its onCreate before any request arrives.
        val service = Robolectric.setupService(PasswordAutofillService::class.java)
        // The request is built from a login form structure for the given host, then handed to the
        // service.
        val response = LoginForm.fill(service, LoginForm.request(LoginForm.structure("accounts.example.com")))
        // A null response prints as zero datasets.
        println("Fill request for accounts.example.com: ${response?.datasets?.size ?: 0} datasets")
        response?.datasets?.forEach { println("  ${LoginForm.describe(app, it)}") }
        // True when the response carries save info.
        println("Save offered: ${response?.saveInfo != null}")
    }
}
