package app.support

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import app.core.ErrorReportingHost
import app.listeners.TaskListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.play.core.install.InstallState
import com.elrilio.android.R
import java.util.concurrent.TimeUnit

class UpdateSnackbarController(
    var activity: Activity,
    val updateListener: ErrorReportingHost,
) : k6.a_2 {
    val snackbarDuration = 500
    val reminderIntervalMillis: Long = TimeUnit.DAYS.toMillis(7)
    val prefKey = "update_last_shown"
    var retryCount = 0
    /**
     * Creates the shared instance once under a class lock, so all controllers reuse it. Falls back
     * to the activity when applicationContext is null.
     */
    var updateManager: g6.b_2 = synchronized(g6.d_2::class.java) {
        if (g6.d_2.a == null) {
            g6.d_2.a = g6.e_2(g6.j_2(activity.applicationContext ?: activity))
        }
        g6.d_2.a
    }.b.a() as g6.b_2

    /**
     * Install-state updates registered here arrive through a(). A restart prompt is shown only for
     * status 11.
     */
    init {
        val task = updateManager.d()

        task.c(
            r6.e_2.a,
            TaskListener(this, activity, 2)
        )
        updateManager.e(this)
    }


    fun showRestartSnackbar() {
        val contentView =
            activity.findViewById<View>(R.id.content)
        val text = contentView.resources.getText(R.string.restart_required)

        // LENGTH_INDEFINITE keeps the prompt on screen until the user acts or it is dismissed.
        val snackbar: Snackbar = Snackbar.k(contentView, text, Snackbar.LENGTH_INDEFINITE)
        val listener =
            ClickListener(this, 0)

        // The action button is reached through the snackbar layout's first child. The click
        // handler wraps the listener together with the snackbar.
        val view = (snackbar.c.getChildAt(0) as SnackbarContentLayout).actionView
        val message = "RESTART"

        if (!TextUtils.isEmpty(message as CharSequence?)) {
            snackbar.r = true
            view.visibility = View.VISIBLE
            view.text = message
            view.setOnClickListener(b6.g_2(snackbar, listener))
        } else {
            view.visibility = View.GONE
            view.setOnClickListener(null)
            snackbar.r = false
        }
        (snackbar.c.getChildAt(0) as SnackbarContentLayout).actionView.setTextColor(Color.WHITE)
        snackbar.l()
    }

    override fun a(result: Any) {
        val appUpdateResult = result as InstallState
        if (appUpdateResult.c() == 11) {
            showRestartSnackbar()
        }

    }


}
