/*
 * Exercises MainActivity's WebViewInterface the way the page calls it. Fire-and-forget commands go
 * straight through executeNativeCommandByNameWithArguments. Promise commands go through Page.ask
 * with an id, and their settlement is read back with Page.answer. Each test gets a fresh activity
 * from start. The outcome is checked where the handlers leave it: cryptor prefs, the component's
 * account cache, cache files, the promise result, or the last script the activity evaluated.
 */
package tests.bridge

import android.graphics.Bitmap
import android.util.Base64
import app.bridge.WebViewInterface
import com.elrilio.android.MainActivity
import cryptor.CryptorPrefs
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppHarness
import testsupport.Page

/** The web client's commands, sent as the page sends them to MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: WebViewInterface

    @Before
    fun start() {
        activity = AppHarness.startMain().get()
        bridge = AppHarness.bridge(activity)
    }

    /**
     * Reads a value the handlers stored in the "cryptor_prefs" store under the given key.
     */
    private fun cryptorPref(key: String) = CryptorPrefs.getString(activity, key, "cryptor_prefs")

    /**
     * A per-test counter, so every promise id (p1, p2, …) is unique and answers cannot be confused
     * with one another.
     */
    private var asked = 0

    /** Sends a promise command as the page does; returns how the page's promise was settled: "resolve:…" or "reject:…". */
    private fun ask(command: String, data: String? = null): String {
        val id = "p${++asked}"
        Page.ask(activity, command, id, data)
        return answer(id)
    }

    /**
     * Page.answer gives an outcome and value pair that is joined with a colon. For example,
     * resolve with "v1" becomes "resolve:v1", and resolve with an empty value becomes "resolve:".
     */
    private fun answer(id: String) = Page.answer(activity, id).toList().joinToString(":")

    @Test
    fun fireAndForgetCommandsReachTheirHandlers() {
        // The component is fetched up front so its account cache can be checked after the commands
        // have been handled.
        val component = AppHarness.pin(activity).viewBinding.passwordManagerComponent
        bridge.executeNativeCommandByNameWithArguments(
            "shareLoginCredentials", """{"username":"ann@example.com","password":"secret","salt":"c2FsdA"}"""
        )
        bridge.executeNativeCommandByNameWithArguments("storeCryptoKeys", """{"salt":"bmV3"}""")
        bridge.executeNativeCommandByNameWithArguments("updateAccounts", """{"accounts":[{"id":"a1","url":"example.com"}]}""")
        // The handlers finish on the main looper, so it is drained before the prefs are read.
        AppHarness.idle()
        assertEquals("bmV3", cryptorPref("6840d904-8f10-11ec-b109-00155d7fefa2"))
        assertEquals("ann@example.com", cryptorPref("fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2"))
        // crypto_pwhash_str's "$argon2id$" text, hex-encoded
        assertTrue(cryptorPref("08556033-7ed5-4af8-88c3-3eb2d32ac375")!!.startsWith("246172676f6e32696424"))
        // The account cache is filled asynchronously, hence the retrying check.
        AppHarness.until { assertEquals(listOf("a1"), component.getCachedAccounts().map { it.id }) }

        // Logging out clears both the stored salt and the cached accounts.
        bridge.executeNativeCommandByNameWithArguments("clientLogout")
        AppHarness.idle()
        assertNull(cryptorPref("6840d904-8f10-11ec-b109-00155d7fefa2"))
        assertEquals(emptyList<Any>(), component.getCachedAccounts())
    }

    @Test
    fun unknownCommandsAreRefused() {
        bridge.executeNativeCommandByNameWithArguments("noSuchCommand")
        AppHarness.idle()
        // An unknown fire-and-forget command makes the page throw a TypeError. An unknown promise
        // command is rejected with "Not found".
        assertEquals("throw new TypeError('[noSuchCommand] native command does not exist');", AppHarness.lastScript(activity))
        assertEquals("reject:Not found", ask("noSuchPromise", "{}"))
    }

    @Test
    fun storageAdapterKeepsAValue() {
        // storageInit runs before the set and get calls below, which use the database it opens.
        assertEquals("resolve:", ask("storageInit", """{"dbName":"web-db"}"""))
        // the three-argument form of executeNativeCommandByNameWithArguments carries its message
        bridge.executeNativeCommandByNameWithArguments(
            "storageSet", "set", """{"collectionName":"notes","key":"k","value":"v1"}"""
        )
        // The reply to the three-argument call is settled under the id "set" that was passed as
        // its second argument.
        assertEquals("resolve:", answer("set"))
        assertEquals("resolve:v1", ask("storageGet", """{"collectionName":"notes","key":"k"}"""))
        // a collection never written reads as empty (SQLite's "no such table")
        assertEquals("resolve:", ask("storageGet", """{"collectionName":"drafts","key":"k"}"""))
        // the adapter's updateAccounts fills the autofill cache the component reads
        assertEquals("resolve:", ask("updateAccounts", """{"accounts":[{"id":"s1","url":"example.org"}]}"""))
        // Checked without retrying: the promise above only resolved after the cache had been
        // filled.
        assertEquals(listOf("s1"), AppHarness.pin(activity).viewBinding.passwordManagerComponent.getCachedAccounts().map { it.id })
    }

    @Test
    fun cryptoAdapterHashesSealsAndEncrypts() {
        assertEquals(
            "resolve:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            ask("cryptoHashSHA", """{"type":"sha256","hashFormat":"hex","data":"abc"}""")
        )
        // Argon2id("pass", 2 passes, 64 KiB), as libsodium's crypto_pwhash gives it
        val kdf = """{"password":"70617373","salt":"000102030405060708090a0b0c0d0e0f","length":32,""" +
            """"opsLimit":2,"memLimit":65536,"algorithm":2}"""
        assertEquals("resolve:232753fc784425f4e07f0f246ee8ef81d57c68aecd2f6e029ad1d821d96f75e4", ask("cryptoKdf", kdf))
        // the two-argument executePromiseCommand: a command that needs no data
        val keys = JSONObject(ask("cryptoCreateKeyPair").removePrefix("resolve:"))
        val sealed = ask("cryptoBoxSeal", JSONObject().put("data", "hello").put("publicKey", keys["publicKey"]).toString())
        // cryptoBoxSealOpen takes the sealed text under "signature", the public key under
        // "message" and the private key under "pubKey".
        val open = JSONObject().put("signature", sealed.removePrefix("resolve:"))
            .put("message", keys["publicKey"]).put("pubKey", keys["privateKey"])
        assertEquals("resolve:hello", ask("cryptoBoxSealOpen", open.toString()))
        val otherKeys = JSONObject(ask("cryptoCreateKeyPair").removePrefix("resolve:"))
        // The same sealed text opened with a second pair's keys is rejected, and the message
        // starts with the command's name.
        val wrongKey = JSONObject(open.toString()).put("message", otherKeys["publicKey"]).put("pubKey", otherKeys["privateKey"])
        assertTrue(ask("cryptoBoxSealOpen", wrongKey.toString()).startsWith("reject:cryptoBoxSealOpen"))

        val options = """{"iter":1000,"ks":256}"""
        // The SJCL options are passed as a JSON string rather than a nested object.
        val encrypted = ask("cryptoEncryptSJCL", JSONObject().put("key", "pw").put("data", "plain").put("options", options).toString())
        // The whole SJCL JSON that cryptoEncryptSJCL returned is passed back as data.
        val decrypt = JSONObject().put("key", "pw").put("data", encrypted.removePrefix("resolve:"))
        assertEquals("resolve:plain", ask("cryptoDecryptSJCL", decrypt.toString()))
        // a message made by SJCL itself: sjcl.encrypt("pw", "plain text", {iter: 1000, ks: 256})
        val sjcl = """{"iv":"6WdLgmza/LJypxRePnzkCw==","v":1,"iter":1000,"ks":256,"ts":64,"mode":"ccm",""" +
            """"adata":"","cipher":"aes","salt":"mBHkPGc4Lcc=","ct":"w0UCyZUzgdlqiHuyJUj7nXHG"}"""
        assertEquals("resolve:plain text", ask("cryptoDecryptSJCL", JSONObject().put("key", "pw").put("data", sjcl).toString()))
        val random = ask("cryptoRandomString", """{"length":40,"charset":"xyz"}""")
        // Every one of the 40 characters must come from the given charset; the random string
        // itself is passed as the failure message.
        assertTrue(random, random.matches(Regex("resolve:[xyz]{40}")))
    }

    @Test
    fun iconAdapterCachesAndRemovesAnIcon() {
        val png = ByteArrayOutputStream()
        // Builds a small real PNG so the handler has a valid image to decode from the data URL.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        // The cached icon is expected at cacheDir/icons/<domain>.
        val icon = File(activity.cacheDir, "icons/example.com")
        // For addToCache, "url" holds a JSON string with a domain field. removeFromCache below
        // takes the bare domain under "url".
        val add = JSONObject().put("url", """{"domain":"example.com"}""").put("result", image)
        assertEquals("resolve:", ask("addToCache", add.toString()))
        assertTrue(icon.isFile)
        assertEquals("resolve:", ask("removeFromCache", """{"url":"example.com"}"""))
        assertFalse(icon.exists())
    }

    @Test
    fun getAppVersionAnswersTheVersion() {
        assertEquals("1.0.0", bridge.getAppVersion())
    }
}
