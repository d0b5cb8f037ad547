package app.review

import android.app.Activity
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

/**
 * Completion of the review request: on success launches the review flow and counts it in
 * `review_count`, which ReviewPrompter reads.
 */
class ReviewFlowListener(
    private val manager: ReviewManager,
    private val activity: Activity,
) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            manager.launchReviewFlow(activity, task.result)
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
            prefs.edit().putInt("review_count", prefs.getInt("review_count", 0) + 1).apply()
        }
    }
}
