/*
 * Decides when to ask for an in-app review through the Play Core review API, keeping the
 * last-shown time in default shared preferences. On the first run, maybeRequestReview only records
 * the time. Later it asks only when more than 14 days have passed and review_count is under 3. The
 * new time is saved before the request, and ReviewFlowListener handles the result.
 */
package app.support

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import app.review.ReviewFlowListener
import io.sentry.Sentry
import java.util.concurrent.TimeUnit
import com.google.android.play.core.review.ReviewManagerFactory

object ReviewPrompter {

    @JvmField
    val instance: ReviewPrompter? = null

    val reviewIntervalMillis: Long = TimeUnit.DAYS.toMillis(14)
    private val showDelayMillis: Long = TimeUnit.MINUTES.toMillis(2)

    @JvmStatic
    fun saveLastShown(context: Context?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("review_last_shown", System.currentTimeMillis())
            .apply()
    }

    @JvmStatic
    fun maybeRequestReview(activity: Activity) {
        val currentTimestamp = System.currentTimeMillis()
        val shownLastTimestamp = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getLong(
            "review_last_shown",
            0
        )
        val reviewCount = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getInt(
            "review_count",
            0
        )
        //0 is initial install, wait reminderIntervalMillis before requesting
        if (shownLastTimestamp == 0L) {
            saveLastShown(activity.applicationContext)
            return
        }
        val reminderIntervalMillis = reviewIntervalMillis
        // For example, if the prompt was last shown on day 0 and review_count is 2, this passes on
        // day 15 but not at exactly 14 days, because the sum must be strictly less than now.
        if (reviewCount < 3 && shownLastTimestamp + reminderIntervalMillis < currentTimestamp) {
            // The time is saved before requesting, so a failed request still waits a full interval
            // before the next try.
            saveLastShown(activity.applicationContext)
            try {
                Log.v("REVIEW", "Requested to show review")
                val context = activity.applicationContext ?: activity
                val reviewManager = ReviewManagerFactory.create(context)
                val request = reviewManager.requestReviewFlow()
                request.addOnCompleteListener(ReviewFlowListener(reviewManager, activity))
            } catch (e: Exception) {
                Log.e("Exception", e.message, e)
                if (Sentry.isEnabled()) {
                    Sentry.captureException(e)
                }
            }
        }
    }
}
