/*
 * Tests three start-up effects of the app, with the Play update and review factories shadowed to
 * hand out the library's fake managers. The update shadow keeps its fake in a static field, so a
 * test can drive the download after MainActivity created it. The security test swaps providers and
 * restores them in finally, so later tests see the original list.
 */
package tests.app

import android.content.Context
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.elrilio.android.App
import com.elrilio.android.R
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import java.security.Security
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.bouncycastle.jce.provider.BouncyCastleProvider
import testsupport.AppHarness

/** The app's start, the in-app update's restart snackbar and the review prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppSupportTest.PlayUpdates::class, AppSupportTest.PlayReviews::class])
class AppSupportTest {
    /** The Play Store's update service, played by the library's fake, which offers version 2. */
    @Implements(AppUpdateManagerFactory::class)
    class PlayUpdates {
        companion object {
            /**
             * Set only when the app asks the factory for a manager; reading it before then throws
             * UninitializedPropertyAccessException.
             */
            lateinit var fake: FakeAppUpdateManager

            /**
             * Replaces AppUpdateManagerFactory.create. Every call makes a new fake that offers an
             * update, and overwrites fake with it.
             */
            @JvmStatic @Implementation
            fun create(context: Context): AppUpdateManager =
                FakeAppUpdateManager(context).apply { setUpdateAvailable(2) }.also { fake = it }
        }
    }

    /** The Play Store's review service, played by the library's fake. */
    @Implements(ReviewManagerFactory::class)
    class PlayReviews {
        companion object {
            @JvmStatic @Implementation
            fun create(context: Context): ReviewManager = FakeReviewManager(context)
        }
    }

    @Test
    fun appStartRegistersTheSecurityProvider() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // Robolectric registers its own "BC" before it makes the app, so the app's would be refused: it goes first.
        val robolectrics = Security.getProvider("BC")
        // indexOf is 0-based and insertProviderAt is 1-based, so a provider first in the list
        // (index 0) goes back in at position 1.
        val position = Security.getProviders().indexOf(robolectrics) + 1
        // With Robolectric's BC removed, constructing App has to register its own provider under
        // that name.
        Security.removeProvider("BC")
        try {
            App()
            assertTrue(Security.getProvider("BC") is BouncyCastleProvider)
        } finally {
            // Drops the app's provider and puts Robolectric's back where it was, whether or not
            // the assertion passed.
            Security.removeProvider("BC")
            Security.insertProviderAt(robolectrics, position)
        }
    }

    @Test
    fun downloadedUpdateShowsRestartWhichCompletesIt() {
        val main = AppHarness.startMain().get()
        val store = PlayUpdates.fake
        // The app asked for the update at start, so the fake is already showing its confirmation
        // dialog.
        assertTrue(store.isConfirmationDialogVisible)
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        // Runs queued main-thread work, so the download state reaches the app before the snackbar
        // is checked.
        AppHarness.idle()
        assertEquals(main.getString(R.string.restart_required), main.findViewById<TextView>(R.id.snackbar_text).text.toString())
        val restart = main.findViewById<TextView>(R.id.snackbar_action)
        assertEquals("RESTART", restart.text.toString())
        restart.performClick()
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun dueReviewIsRequestedAndCounted() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // A last showing fifteen days ago and a count of zero make the review due when the
        // activity starts.
        val due = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)
        prefs.edit().putLong("review_last_shown", due).putInt("review_count", 0).commit()
        val controller = AppHarness.startMain()
        assertEquals(1, prefs.getInt("review_count", 0))
        assertTrue(prefs.getLong("review_last_shown", 0) > due)
        // A second resume right after must not count again, since the last-shown time is now
        // recent.
        controller.pause().resume()
        AppHarness.idle()
        assertEquals(1, prefs.getInt("review_count", 0))
    }
}
