/*
 * Plays the autofill framework against an AutofillService. It builds a throwaway browser activity
 * whose only view reports a web page's form as a virtual structure, and captures that window as an
 * AssistStructure. The structure is wrapped in a FillRequest and delivered to the service. fill
 * waits for the service's callback and returns its response, throwing on failure. unlockIntent and
 * describe read a returned dataset: the intent its authentication would start and the text its
 * dropdown item shows.
 */
package testsupport

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.view.inputmethod.InlineSuggestionsRequest
import android.widget.FrameLayout
import android.widget.TextView
import com.elrilio.android.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import testsupport.AppHarness

/**
 * The autofill framework's part: a browser showing a page with a login form (an e-mail and a password input),
 * captured as the framework captures a window (AssistStructure of the activity) and handed to the service.
 */
object LoginForm {
    /** The login form's inputs, by their HTML attributes. */
    val login = listOf(listOf("type" to "email", "name" to "username"), listOf("type" to "password", "name" to "password"))

    /** The page as a WebView shows it to autofill: its web domain and virtual HTML [inputs], with typed values. */
    class FormView(context: Context, private val host: String, private val typed: List<String>,
                   private val inputs: List<List<Pair<String, String>>>) : View(context) {
        init {
            // Marks the view as important for autofill, so the capture includes it and its virtual
            // children.
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
        }

        override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) {
            // Reports itself as a WebView with a web domain, so its children read as HTML inputs
            // on that site.
            structure.setClassName("android.webkit.WebView")
            structure.setWebDomain(host)
            structure.setChildCount(inputs.size)
            for ((index, attributes) in inputs.withIndex()) {
                val input = structure.newChild(index)
                // Child i gets virtual id i + 1 under the view's own id; the password input (index
                // 1), for example, gets 2.
                input.setAutofillId(structure.autofillId!!, index + 1)
                input.setAutofillType(AUTOFILL_TYPE_TEXT)
                val html = input.newHtmlInfoBuilder("input")
                for ((name, value) in attributes) html.addAttribute(name, value)
                input.setHtmlInfo(html.build())
                // Only the first typed.size inputs get a value; the rest are left empty.
                typed.getOrNull(index)?.let { input.setAutofillValue(AutofillValue.forText(it)) }
            }
        }
    }

    /** The browser's window with [host]'s form ([inputs], a login form unless given), [typed] = the values in its inputs. */
    fun structure(host: String, vararg typed: String, inputs: List<List<Pair<String, String>>> = login): AssistStructure {
        val browser = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The form view replaces the activity's content, so it is the only view in the window.
        browser.setContentView(FormView(browser, host, typed.toList(), inputs))
        // Captured from the live activity. The component is then set to a browser app's, so the
        // service sees the form as a browser page.
        return AssistStructure(browser, true, 0).apply {
            activityComponent = ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main")
        }
    }

    /**
     * Request id 1, with the captured structure as its only context; inline stays null unless an
     * inline-suggestions request is given.
     */
    fun request(structure: AssistStructure, inline: InlineSuggestionsRequest? = null) =
        FillRequest(1, listOf(FillContext(1, structure, AutofillId(1))), listOf(), null, 0, inline, null)

    /** Hands [request] to the service and waits for its answer (null: nothing to fill). */
    fun fill(service: AutofillService, request: FillRequest): FillResponse? {
        // Unit means "no answer yet", because null is a valid answer (nothing to fill).
        var answer: Any? = Unit
        service.onFillRequest(request, CancellationSignal(), FillCallback(object : IFillCallback.Stub() {
            // Cancellation is ignored; the tests never cancel.
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) { answer = response }
            // A failure is kept as an AssertionError carrying the service's message and rethrown
            // after the wait.
            override fun onFailure(requestId: Int, message: CharSequence?) { answer = AssertionError("$message") }
        }, 1))
        // Polls with AppHarness.until, so a service that never answers fails after at least 30 s.
        AppHarness.until { if (answer == Unit) throw AssertionError("the service did not answer") }
        (answer as? Throwable)?.let { throw it }
        // By here answer is either a FillResponse or null.
        return answer as FillResponse?
    }

    /** The intent the framework starts when the user picks [dataset] (the unlock activity). */
    fun unlockIntent(dataset: Dataset): Intent =
        shadowOf((dataset.authentication as RoboIntentSender).pendingIntent).savedIntent

    /** The account [dataset] unlocks (none: the whole list) and the texts of its dropdown item. */
    fun describe(context: Context, dataset: Dataset): String {
        // Inflates the first field's presentation into a throwaway parent to read its texts.
        val item = dataset.getFieldPresentation(0).apply(context, FrameLayout(context))
        val texts = listOf(R.id.title, R.id.label).map { item.findViewById<TextView>(it).text }
        // With no accountId extra, the text reads "account null: …", which is what the whole-list
        // dataset shows.
        return "account ${unlockIntent(dataset).getStringExtra("accountId")}: ${texts.joinToString(" / ")}"
    }
}
