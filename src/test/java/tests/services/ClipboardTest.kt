/*
 * Checks the bridge's clipboard commands. A plain copy is read back by getTfaCodeFromClipboard
 * with its space removed. A copy with a clear delay is marked sensitive and is later emptied,
 * after which no code can be read.
 */
package tests.services

import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppHarness
import testsupport.Page

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
    @Test
    fun copiedCodeIsReadableAsTfaCodeAndATimedCopyIsSensitiveAndCleared() {
        val activity = AppHarness.startMain().get()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        Page.send(activity, "clipboardCopy", """{"text":"123 456"}""")
        Page.ask(activity, "getTfaCodeFromClipboard", "1")
        // "123 456" comes back as the code "123456".
        assertEquals("123456", JSONObject(Page.answer(activity, "1").second).getString("tfaCode"))

        // One looper turn only: the clear runs on a timer thread after 500 ms of real time.
        AppHarness.bridge(activity).executeNativeCommandByNameWithArguments("clipboardCopy", """{"text":"s3cret","clear":500}""")
        AppHarness.idle(1)
        val clip = clipboard.primaryClip!!
        assertEquals("s3cret", clip.getItemAt(0).text)
        // A timed copy carries the IS_SENSITIVE extra in its clip description.
        assertTrue(clip.description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
        AppHarness.until { assertNull(clipboard.primaryClip) }
        Page.ask(activity, "getTfaCodeFromClipboard", "2")
        // Once the clipboard has been cleared, tfaCode is JSON null.
        assertTrue(JSONObject(Page.answer(activity, "2").second).isNull("tfaCode"))
    }
}
